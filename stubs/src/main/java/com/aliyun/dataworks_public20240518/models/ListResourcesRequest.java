// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class ListResourcesRequest extends TeaModel {
    public String type;
    public Integer pageNumber;
    public Integer pageSize;
    public Long projectId;

    public ListResourcesRequest setType(String type) { this.type = type; return this; }
    public ListResourcesRequest setPageNumber(Integer pageNumber) { this.pageNumber = pageNumber; return this; }
    public ListResourcesRequest setPageSize(Integer pageSize) { this.pageSize = pageSize; return this; }
    public ListResourcesRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
}
