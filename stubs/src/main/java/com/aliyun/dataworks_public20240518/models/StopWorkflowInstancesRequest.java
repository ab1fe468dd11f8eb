// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.List;

public class StopWorkflowInstancesRequest extends TeaModel {
    public List<Long> ids;

    public StopWorkflowInstancesRequest setIds(List<Long> ids) { this.ids = ids; return this; }
}
