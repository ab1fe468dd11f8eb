// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class GetPipelineRunRequest extends TeaModel {
    public Long projectId;
    public String id;

    public GetPipelineRunRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public GetPipelineRunRequest setId(String id) { this.id = id; return this; }
}
