// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

public class GetTaskInstanceResponse extends TeaModel {
    public Integer statusCode;
    public GetTaskInstanceResponseBody body;

    public Integer getStatusCode() { return statusCode; }
    public GetTaskInstanceResponseBody getBody() { return body; }
}
