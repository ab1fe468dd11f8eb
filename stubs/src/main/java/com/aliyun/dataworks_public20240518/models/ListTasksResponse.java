// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class ListTasksResponse extends TeaModel {
    public Integer statusCode;
    public ListTasksResponseBody body;

    public Integer getStatusCode() { return statusCode; }
    public ListTasksResponseBody getBody() { return body; }
}
