// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class DeleteNodeRequest extends TeaModel {
    public Long projectId;
    public Long id;

    public DeleteNodeRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public DeleteNodeRequest setId(Long id) { this.id = id; return this; }
}
