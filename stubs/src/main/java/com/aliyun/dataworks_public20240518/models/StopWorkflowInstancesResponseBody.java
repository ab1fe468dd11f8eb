// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.Map;

public class StopWorkflowInstancesResponseBody extends TeaModel {
    public Map<String, SuccessInfoValue> successInfo;

    public Map<String, SuccessInfoValue> getSuccessInfo() { return successInfo; }
}
