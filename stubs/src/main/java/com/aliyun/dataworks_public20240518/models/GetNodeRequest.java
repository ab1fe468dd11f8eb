// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class GetNodeRequest extends TeaModel {
    public Long projectId;
    public Long id;

    public GetNodeRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public GetNodeRequest setId(Long id) { this.id = id; return this; }
}
