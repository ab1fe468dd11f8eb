// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.List;

public class CreatePipelineRunRequest extends TeaModel {
    public Long projectId;
    public List<String> objectIds;
    public String type;

    public CreatePipelineRunRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public CreatePipelineRunRequest setObjectIds(List<String> objectIds) { this.objectIds = objectIds; return this; }
    public CreatePipelineRunRequest setType(String type) { this.type = type; return this; }
}
