// Stand-in for the DataWorks SDK model of this name; see Client and README, Stand-ins.
package com.aliyun.dataworks_public20240518.models;

import com.aliyun.tea.TeaModel;
import java.util.List;

public class ExecuteAdhocWorkflowInstanceRequest extends TeaModel {
    public List<ExecuteAdhocWorkflowInstanceRequestTasks> tasks;
    public String name;
    public Long projectId;
    public String owner;
    public Long bizDate;

    public ExecuteAdhocWorkflowInstanceRequest setTasks(List<ExecuteAdhocWorkflowInstanceRequestTasks> tasks) { this.tasks = tasks; return this; }
    public ExecuteAdhocWorkflowInstanceRequest setName(String name) { this.name = name; return this; }
    public ExecuteAdhocWorkflowInstanceRequest setProjectId(Long projectId) { this.projectId = projectId; return this; }
    public ExecuteAdhocWorkflowInstanceRequest setOwner(String owner) { this.owner = owner; return this; }
    public ExecuteAdhocWorkflowInstanceRequest setBizDate(Long bizDate) { this.bizDate = bizDate; return this; }

    public static class ExecuteAdhocWorkflowInstanceRequestTasks extends TeaModel {
        public String clientUniqueCode;
        public String name;
        public String type;
        public String owner;
        public ExecuteAdhocWorkflowInstanceRequestTasksRuntimeResource runtimeResource;
        public ExecuteAdhocWorkflowInstanceRequestTasksScript script;
        public ExecuteAdhocWorkflowInstanceRequestTasksOutputs outputs;
        public List<ExecuteAdhocWorkflowInstanceRequestTasksDependencies> dependencies;

        public ExecuteAdhocWorkflowInstanceRequestTasks setClientUniqueCode(String clientUniqueCode) { this.clientUniqueCode = clientUniqueCode; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasks setName(String name) { this.name = name; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasks setType(String type) { this.type = type; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasks setOwner(String owner) { this.owner = owner; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasks setRuntimeResource(ExecuteAdhocWorkflowInstanceRequestTasksRuntimeResource runtimeResource) { this.runtimeResource = runtimeResource; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasks setScript(ExecuteAdhocWorkflowInstanceRequestTasksScript script) { this.script = script; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasks setOutputs(ExecuteAdhocWorkflowInstanceRequestTasksOutputs outputs) { this.outputs = outputs; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasks setDependencies(List<ExecuteAdhocWorkflowInstanceRequestTasksDependencies> dependencies) { this.dependencies = dependencies; return this; }
    }

    public static class ExecuteAdhocWorkflowInstanceRequestTasksScript extends TeaModel {
        public String content;

        public ExecuteAdhocWorkflowInstanceRequestTasksScript setContent(String content) { this.content = content; return this; }
    }

    public static class ExecuteAdhocWorkflowInstanceRequestTasksRuntimeResource extends TeaModel {
        public String resourceGroupId;
        public String image;
        public String cu;

        public ExecuteAdhocWorkflowInstanceRequestTasksRuntimeResource setResourceGroupId(String resourceGroupId) { this.resourceGroupId = resourceGroupId; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasksRuntimeResource setImage(String image) { this.image = image; return this; }
        public ExecuteAdhocWorkflowInstanceRequestTasksRuntimeResource setCu(String cu) { this.cu = cu; return this; }
    }

    public static class ExecuteAdhocWorkflowInstanceRequestTasksOutputs extends TeaModel {
        public List<ExecuteAdhocWorkflowInstanceRequestTasksOutputsTaskOutputs> taskOutputs;

        public ExecuteAdhocWorkflowInstanceRequestTasksOutputs setTaskOutputs(List<ExecuteAdhocWorkflowInstanceRequestTasksOutputsTaskOutputs> taskOutputs) { this.taskOutputs = taskOutputs; return this; }
    }

    public static class ExecuteAdhocWorkflowInstanceRequestTasksOutputsTaskOutputs extends TeaModel {
        public String output;

        public ExecuteAdhocWorkflowInstanceRequestTasksOutputsTaskOutputs setOutput(String output) { this.output = output; return this; }
    }

    public static class ExecuteAdhocWorkflowInstanceRequestTasksDependencies extends TeaModel {
        public String upstreamOutput;

        public ExecuteAdhocWorkflowInstanceRequestTasksDependencies setUpstreamOutput(String upstreamOutput) { this.upstreamOutput = upstreamOutput; return this; }
    }
}
