// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class CreateNodeRequest extends TeaModel {
    public Long projectId;
    public String scene;
    public String spec;

    public CreateNodeRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public CreateNodeRequest setScene(String scene) { this.scene = scene; return this; }
    public CreateNodeRequest setSpec(String spec) { this.spec = spec; return this; }
}
