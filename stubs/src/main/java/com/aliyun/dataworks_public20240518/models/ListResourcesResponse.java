// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class ListResourcesResponse extends TeaModel {
    public Integer statusCode;
    public ListResourcesResponseBody body;

    public Integer getStatusCode() { return statusCode; }
    public ListResourcesResponseBody getBody() { return body; }
}
