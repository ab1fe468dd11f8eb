/*
 * Stand-in for the DataWorks SDK client (com.aliyun:dataworks_public20240518), whose served release lacks most of
 * the API that DataWorksClient calls. It reaches no server: every Client built for the same endpoint shares one
 * in-memory DataWorks that keeps what the calls create, projects coming from dataworks-projects.json. DataWorks
 * commands other machines, so no script or transfer is run: task instances end Success and a publish checks that
 * each resource file can be read. A call answers status 200 and a body that the SDK's TeaModel mapping builds from
 * the stored rows, as from the wire; a refused call throws TeaException. See README, Stand-ins.
 */
package com.aliyun.dataworks_public20240518;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks_public20240518.models.*;
import com.aliyun.tea.TeaException;
import com.aliyun.tea.TeaModel;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each operation appears here in one form only, either the WithOptions method or the plain one.
 * The SDK client offers both forms for every operation, with the plain one calling the WithOptions
 * one with default RuntimeOptions. The SDK client also extends the tea OpenAPI client, and this
 * class does not.
 */
public class Client {

    private static final Map<String, Map<String, Map<String, Map<String, Object>>>> SERVICES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000);
    /** Stages of an Online pipeline run; the first one packages the resources, so it reads their files. */
    private static final List<String> STAGES = List.of("BUILD_PACKAGE", "PUBLISH");

    /** The tables of one DataWorks ("project", "node", "task", ...): rows by id, in creation order; lock on it. */
    private final Map<String, Map<String, Map<String, Object>>> db;

    /**
     * Only the endpoint is read from Config here. Credentials, region and protocol are neither
     * checked nor used, whereas the SDK client signs every request with the credentials.
     */
    public Client(Config config) throws Exception {
        if (config.endpoint == null || config.endpoint.isBlank()) {
            throw new IllegalArgumentException("DataWorks endpoint is empty");
        }
        db = SERVICES.computeIfAbsent(config.endpoint, endpoint -> {
            Map<String, Map<String, Map<String, Object>>> tables = new HashMap<>();
            Map<String, Map<String, Object>> projects = new LinkedHashMap<>();
            for (JSONObject project : JSON.parseArray(Client.class.getResource("/dataworks-projects.json"))
                    .toList(JSONObject.class)) {
                projects.put(project.getString("id"), project);
            }
            tables.put("project", projects);
            return tables;
        });
    }

    /**
     * This method and every other WithOptions method here ignore the RuntimeOptions argument. In
     * the SDK it sets timeouts and retries for the HTTP call.
     */
    public CreateNodeResponse createNodeWithOptions(CreateNodeRequest request, RuntimeOptions runtime) {
        find("project", request.projectId);
        JSON.parseObject(request.spec); // a spec that is not JSON is refused
        return ok(new CreateNodeResponse(), "id", add("node", "projectId", request.projectId, "spec", request.spec));
    }

    public GetNodeResponse getNodeWithOptions(GetNodeRequest request, RuntimeOptions runtime) {
        return ok(new GetNodeResponse(), "node", find("node", request.id));
    }

    public DeleteNodeResponse deleteNodeWithOptions(DeleteNodeRequest request, RuntimeOptions runtime) {
        find("node", request.id);
        synchronized (db) {
            return ok(new DeleteNodeResponse(), "success", table("node").remove(String.valueOf(request.id)) != null);
        }
    }

    public GetTaskResponse getTaskWithOptions(GetTaskRequest request, RuntimeOptions runtime) {
        return ok(new GetTaskResponse(), "task", find("task", request.id));
    }

    public ListTasksResponse listTasksWithOptions(ListTasksRequest request, RuntimeOptions runtime) {
        return ok(new ListTasksResponse(), "pagingInfo", map("tasks", rows("task", "projectId", request.projectId,
                "type", request.taskType, "triggerType", request.triggerType,
                "resourceGroupId", request.runtimeResource, "name", request.name)));
    }

    /** Makes one workflow instance, and a manual task and its task instance for each task of the request. */
    public ExecuteAdhocWorkflowInstanceResponse executeAdhocWorkflowInstanceWithOptions(
            ExecuteAdhocWorkflowInstanceRequest request, RuntimeOptions runtime) {
        find("project", request.projectId);
        for (var task : request.tasks) {
            for (var dependency : task.dependencies == null ? List.<ExecuteAdhocWorkflowInstanceRequest
                    .ExecuteAdhocWorkflowInstanceRequestTasksDependencies>of() : task.dependencies) {
                if (request.tasks.stream().noneMatch(other -> other != task && other.outputs != null
                        && other.outputs.taskOutputs.stream().anyMatch(o -> dependency.upstreamOutput.equals(o.output)))) {
                    throw error("Invalid.Dependency", "task " + task.name + " depends on output "
                            + dependency.upstreamOutput + ", which no other task of the request declares");
                }
            }
        }
        Long workflowInstanceId = add("workflow", "projectId", request.projectId, "name", request.name);
        for (var task : request.tasks) {
            Long taskId = add("task", "projectId", request.projectId, "name", task.name, "type", task.type,
                    "owner", task.owner == null ? request.owner : task.owner,
                    "resourceGroupId", task.runtimeResource.resourceGroupId, "triggerType", "Manual");
            add("instance", "taskId", taskId, "taskName", task.name, "projectId", request.projectId,
                    "bizdate", request.bizDate, "workflowInstanceId", workflowInstanceId, "status", "Success",
                    "log", task.script.content);
        }
        return ok(new ExecuteAdhocWorkflowInstanceResponse(), "workflowInstanceId", workflowInstanceId);
    }

    public StopWorkflowInstancesResponse stopWorkflowInstancesWithOptions(StopWorkflowInstancesRequest request,
            RuntimeOptions runtime) {
        Map<String, Object> successInfo = new HashMap<>();
        for (Long id : request.ids) {
            boolean known;
            synchronized (db) {
                known = table("workflow").containsKey(String.valueOf(id));
            }
            successInfo.put(String.valueOf(id), map("success", known));
        }
        return ok(new StopWorkflowInstancesResponse(), "successInfo", successInfo);
    }

    public ListTaskInstancesResponse listTaskInstancesWithOptions(ListTaskInstancesRequest request,
            RuntimeOptions runtime) {
        return ok(new ListTaskInstancesResponse(), "pagingInfo", map("taskInstances", rows("instance",
                "projectId", request.projectId, "bizdate", request.bizdate,
                "workflowInstanceId", request.workflowInstanceId, "taskName", request.taskName)));
    }

    public GetTaskInstanceResponse getTaskInstanceWithOptions(GetTaskInstanceRequest request, RuntimeOptions runtime) {
        return ok(new GetTaskInstanceResponse(), "taskInstance", find("instance", request.id));
    }

    public GetTaskInstanceLogResponse getTaskInstanceLogWithOptions(GetTaskInstanceLogRequest request,
            RuntimeOptions runtime) {
        return ok(new GetTaskInstanceLogResponse(), "taskInstanceLog", find("instance", request.id).get("log"));
    }

    public GetProjectResponse getProjectWithOptions(GetProjectRequest request, RuntimeOptions runtime) {
        return ok(new GetProjectResponse(), "project", find("project", request.id));
    }

    /** Records the resource that the spec's first file resource names, with the path of its file. */
    public CreateResourceResponse createResource(CreateResourceRequest request) {
        find("project", request.projectId);
        JSONObject resource = JSON.parseObject(request.spec).getJSONObject("spec")
                .getJSONArray("fileResources").getJSONObject(0);
        return ok(new CreateResourceResponse(), "id", add("resource", "projectId", request.projectId,
                "name", resource.getString("name"), "type", resource.getString("type"), "file", request.resourceFile));
    }

    public ListResourcesResponse listResources(ListResourcesRequest request) {
        List<Map<String, Object>> resources = rows("resource", "projectId", request.projectId, "type", request.type);
        int pageSize = request.pageSize == null ? 10 : request.pageSize;
        int from = Math.min(((request.pageNumber == null ? 1 : request.pageNumber) - 1) * pageSize, resources.size());
        return ok(new ListResourcesResponse(), "pagingInfo",
                map("resources", resources.subList(from, Math.min(from + pageSize, resources.size()))));
    }

    /** Starts an Online run: its first stage runs, the later ones wait in Init for ExecPipelineRunStage. */
    public CreatePipelineRunResponse createPipelineRun(CreatePipelineRunRequest request) {
        if (!"Online".equals(request.type)) {
            throw error("Invalid.Type", "pipeline run type " + request.type + " is not kept here; use Online");
        }
        request.objectIds.forEach(id -> find("resource", id));
        List<Map<String, Object>> stages = new ArrayList<>();
        for (int i = 0; i < STAGES.size(); i++) {
            stages.add(map("step", i + 1, "code", STAGES.get(i), "status", i == 0 ? "Running" : "Init"));
        }
        Long id = add("pipeline", "projectId", request.projectId, "objectIds", request.objectIds, "stages", stages,
                "status", "Running");
        return ok(new CreatePipelineRunResponse(), "id", String.valueOf(id));
    }

    /** A running stage ends at the next look at its run: Fail if it packages a file that can't be read. */
    @SuppressWarnings("unchecked")
    public GetPipelineRunResponse getPipelineRun(GetPipelineRunRequest request) {
        Map<String, Object> run = find("pipeline", request.id);
        synchronized (db) {
            List<Map<String, Object>> stages = (List<Map<String, Object>>) run.get("stages");
            for (Map<String, Object> stage : stages) {
                if ("Running".equals(stage.get("status"))) {
                    boolean read = !stage.get("step").equals(1) || ((List<String>) run.get("objectIds")).stream()
                            .map(id -> Path.of(String.valueOf(find("resource", id).get("file"))))
                            .allMatch(file -> Files.isRegularFile(file) && Files.isReadable(file));
                    stage.put("status", read ? "Success" : "Fail");
                }
            }
            run.put("status", stages.stream().anyMatch(stage -> "Fail".equals(stage.get("status"))) ? "Fail"
                    : stages.stream().allMatch(stage -> "Success".equals(stage.get("status"))) ? "Success" : "Running");
            return ok(new GetPipelineRunResponse(), "pipeline", run);
        }
    }

    /** Starts a stage waiting in Init once the stage before it succeeded; success tells whether it started. */
    @SuppressWarnings("unchecked")
    public ExecPipelineRunStageResponse execPipelineRunStage(ExecPipelineRunStageRequest request) {
        Map<String, Object> run = find("pipeline", request.id);
        synchronized (db) {
            List<Map<String, Object>> stages = (List<Map<String, Object>>) run.get("stages");
            int step = STAGES.indexOf(request.code);
            if (step < 0) {
                throw error("Invalid.Stage", "pipeline run " + request.id + " has no stage " + request.code);
            }
            boolean start = "Init".equals(stages.get(step).get("status"))
                    && "Success".equals(stages.get(step - 1).get("status"));
            if (start) {
                stages.get(step).put("status", "Running");
            }
            return ok(new ExecPipelineRunStageResponse(), "success", start);
        }
    }

    public CreateDIJobResponse createDIJob(CreateDIJobRequest request) {
        find("project", request.projectId);
        return ok(new CreateDIJobResponse(), "DIJobId", add("dijob", "projectId", request.projectId,
                "name", request.jobName, "request", request));
    }

    public StartDIJobResponse startDIJob(StartDIJobRequest request) {
        find("dijob", request.DIJobId);
        return ok(new StartDIJobResponse(), "success", true);
    }

    private Map<String, Map<String, Object>> table(String kind) {
        return db.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    private Long add(String kind, Object... fields) {
        Long id = IDS.incrementAndGet();
        Map<String, Object> row = map(fields);
        row.put("id", id);
        synchronized (db) {
            table(kind).put(String.valueOf(id), row);
        }
        return id;
    }

    private Map<String, Object> find(String kind, Object id) {
        synchronized (db) {
            Map<String, Object> row = table(kind).get(String.valueOf(id));
            if (row == null) {
                throw error("Invalid." + kind + ".NotFound", "no " + kind + " with id " + id);
            }
            return row;
        }
    }

    /** The rows whose fields equal each filter given (name, value; null matches any), compared as text, ignoring case. */
    private List<Map<String, Object>> rows(String kind, Object... filters) {
        synchronized (db) {
            return table(kind).values().stream().filter(row -> {
                for (int i = 0; i < filters.length; i += 2) {
                    if (filters[i + 1] != null
                            && !String.valueOf(filters[i + 1]).equalsIgnoreCase(String.valueOf(row.get(filters[i])))) {
                        return false;
                    }
                }
                return true;
            }).toList();
        }
    }

    private static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    /**
     * A response gets only statusCode and body. SDK response models also carry the HTTP headers.
     */
    private static <T extends TeaModel> T ok(T response, Object... body) {
        return TeaModel.toModel(map("statusCode", 200, "body", map(body)), response);
    }

    private static TeaException error(String code, String message) {
        return new TeaException(map("code", code, "message", message, "data", map("statusCode", 400)));
    }
}
