// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class ExecPipelineRunStageRequest extends TeaModel {
    public Long projectId;
    public String id;
    public String code;

    public ExecPipelineRunStageRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public ExecPipelineRunStageRequest setId(String id) { this.id = id; return this; }
    public ExecPipelineRunStageRequest setCode(String code) { this.code = code; return this; }
}
