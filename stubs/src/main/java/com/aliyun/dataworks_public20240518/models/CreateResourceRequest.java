// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class CreateResourceRequest extends TeaModel {
    public Long projectId;
    public String spec;
    public String resourceFile;

    public CreateResourceRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public CreateResourceRequest setSpec(String spec) { this.spec = spec; return this; }
    public CreateResourceRequest setResourceFile(String resourceFile) { this.resourceFile = resourceFile; return this; }
}
