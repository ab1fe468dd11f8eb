// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class GetTaskInstanceLogRequest extends TeaModel {
    public Long id;

    public GetTaskInstanceLogRequest setId(Long id) { this.id = id; return this; }
}
