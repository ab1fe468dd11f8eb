// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;

/**
 * Holds only five filters; the SDK request also has pageNumber and pageSize.
 */
public class ListTasksRequest extends TeaModel {
    public Long projectId;
    public String taskType;
    public String triggerType;
    public String runtimeResource;
    public String name;

    public ListTasksRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public ListTasksRequest setTaskType(String taskType) { this.taskType = taskType; return this; }
    public ListTasksRequest setTriggerType(String triggerType) { this.triggerType = triggerType; return this; }
    public ListTasksRequest setRuntimeResource(String runtimeResource) { this.runtimeResource = runtimeResource; return this; }
    public ListTasksRequest setName(String name) { this.name = name; return this; }
}
