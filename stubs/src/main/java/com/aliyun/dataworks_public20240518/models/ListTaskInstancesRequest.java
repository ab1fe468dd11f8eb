// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

/**
 * Holds only four filters; the SDK request also has pageNumber and pageSize.
 */
public class ListTaskInstancesRequest extends TeaModel {
    public Long projectId;
    public Long bizdate;
    public Long workflowInstanceId;
    public String taskName;

    public ListTaskInstancesRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public ListTaskInstancesRequest setBizdate(Long bizdate) { this.bizdate = bizdate; return this; }
    public ListTaskInstancesRequest setWorkflowInstanceId(Long workflowInstanceId) { this.workflowInstanceId = workflowInstanceId; return this; }
    public ListTaskInstancesRequest setTaskName(String taskName) { this.taskName = taskName; return this; }
}
