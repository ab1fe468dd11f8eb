/*
 * Wraps one DataWorks OpenAPI client, built once from broker credentials, behind methods that
 * create, read and delete nodes, list and inspect tasks and task instances, run and stop ad hoc
 * workflows, upload JAR resources, and create and start data integration jobs. Most calls follow
 * one pattern: build a request, call the SDK with fresh RuntimeOptions, check the HTTP status or a
 * null body, log, and return one part of the body, turning any failure into a TeleportException
 * with DATA_WORKS_REQUEST_ERROR. Resource upload is a chain: createResource returns an id,
 * createOnlinePipelineRun starts an Online pipeline for it, and onlineResource polls that pipeline
 * every 500 ms through delayedRun, executing each next stage once the current one succeeds, until
 * the run reaches an end status. The resource, pipeline and DI job methods do not wrap errors in
 * TeleportException; SDK exceptions propagate, and those raised inside delayedRun arrive as
 * RuntimeException.
 */
package com.aliyun.migration.teleport.cloud.dataworks;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.aliyun.dataworks_public20240518.Client;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestDestinationDataSourceSettings;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestJobSettings;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestJobSettingsRuntimeSettings;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestResourceSettings;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestResourceSettingsScheduleResourceSettings;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestSourceDataSourceSettings;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestSourceDataSourceSettingsDataSourceProperties;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestTableMappings;
import com.aliyun.dataworks_public20240518.models.CreateDIJobRequest.CreateDIJobRequestTableMappingsSourceObjectSelectionRules;
import com.aliyun.dataworks_public20240518.models.CreateDIJobResponse;
import com.aliyun.dataworks_public20240518.models.CreateNodeRequest;
import com.aliyun.dataworks_public20240518.models.CreateNodeResponse;
import com.aliyun.dataworks_public20240518.models.CreateNodeResponseBody;
import com.aliyun.dataworks_public20240518.models.CreatePipelineRunRequest;
import com.aliyun.dataworks_public20240518.models.CreatePipelineRunResponse;
import com.aliyun.dataworks_public20240518.models.CreateResourceRequest;
import com.aliyun.dataworks_public20240518.models.CreateResourceResponse;
import com.aliyun.dataworks_public20240518.models.DeleteNodeRequest;
import com.aliyun.dataworks_public20240518.models.DeleteNodeResponse;
import com.aliyun.dataworks_public20240518.models.DeleteNodeResponseBody;
import com.aliyun.dataworks_public20240518.models.ExecPipelineRunStageRequest;
import com.aliyun.dataworks_public20240518.models.ExecPipelineRunStageResponse;
import com.aliyun.dataworks_public20240518.models.ExecuteAdhocWorkflowInstanceRequest;
import com.aliyun.dataworks_public20240518.models.ExecuteAdhocWorkflowInstanceResponse;
import com.aliyun.dataworks_public20240518.models.ExecuteAdhocWorkflowInstanceResponseBody;
import com.aliyun.dataworks_public20240518.models.GetNodeRequest;
import com.aliyun.dataworks_public20240518.models.GetNodeResponse;
import com.aliyun.dataworks_public20240518.models.GetNodeResponseBody;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunRequest;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunResponse;
import com.aliyun.dataworks_public20240518.models.GetPipelineRunResponseBody;
import com.aliyun.dataworks_public20240518.models.GetProjectRequest;
import com.aliyun.dataworks_public20240518.models.GetProjectResponse;
import com.aliyun.dataworks_public20240518.models.GetProjectResponseBody;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceLogRequest;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceLogResponse;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceLogResponseBody;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceRequest;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceResponse;
import com.aliyun.dataworks_public20240518.models.GetTaskInstanceResponseBody;
import com.aliyun.dataworks_public20240518.models.GetTaskRequest;
import com.aliyun.dataworks_public20240518.models.GetTaskResponse;
import com.aliyun.dataworks_public20240518.models.GetTaskResponseBody;
import com.aliyun.dataworks_public20240518.models.ListResourcesRequest;
import com.aliyun.dataworks_public20240518.models.ListResourcesResponse;
import com.aliyun.dataworks_public20240518.models.ListResourcesResponseBody;
import com.aliyun.dataworks_public20240518.models.ListTaskInstancesRequest;
import com.aliyun.dataworks_public20240518.models.ListTaskInstancesResponse;
import com.aliyun.dataworks_public20240518.models.ListTaskInstancesResponseBody;
import com.aliyun.dataworks_public20240518.models.ListTasksRequest;
import com.aliyun.dataworks_public20240518.models.ListTasksResponse;
import com.aliyun.dataworks_public20240518.models.ListTasksResponseBody;
import com.aliyun.dataworks_public20240518.models.StartDIJobRequest;
import com.aliyun.dataworks_public20240518.models.StartDIJobResponse;
import com.aliyun.dataworks_public20240518.models.StopWorkflowInstancesRequest;
import com.aliyun.dataworks_public20240518.models.StopWorkflowInstancesResponse;
import com.aliyun.dataworks_public20240518.models.StopWorkflowInstancesResponseBody;
import com.aliyun.dataworks_public20240518.models.SuccessInfoValue;
import com.aliyun.migration.teleport.cloud.entity.BrokerProperties;
import com.aliyun.migration.teleport.cloud.entity.DataWorksAdhocTask;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.cloud.enums.TaskNodeType;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class DataWorksClient {

  private static final Logger log = LoggerFactory.getLogger(DataWorksClient.class);

  /**
   * Single SDK client created in the constructor and reused by every request method; the pipeline
   * helpers also receive it as a parameter.
   */
  private final Client client;

  /**
   * Scene value sent with every createNode request.
   */
  public static final String MANUAL_TASK = "DataworksManualTask";
  /**
   * Trigger type filter sent by listTasks, so the listing is restricted to manually triggered
   * tasks.
   */
  public static final String MANUAL_TRIGGER_TYPE = "Manual";
  /**
   * Compute units sent for an ad hoc task whose cu is null, empty or whitespace only; buildTasks
   * falls back to it.
   */
  public static final String DEFAULT_CU = "1";

  /**
   * Pause in milliseconds taken before each pipeline poll and each stage execution in
   * onlineResource, so one poll cycle lasts at least 500 ms plus the request time.
   */
  public static final Long DELAYED_TIME_MS = 500L;

  /**
   * Pipeline and stage statuses, matched against the status strings of GetPipelineRun through
   * name(), so constant names must match the service's spelling exactly, including case. Init
   * marks a stage that may be executed, Running keeps the polling loop going, and the other four
   * end onlineResource.
   */
  public enum PipeLineStatus {
    Init,
    Running,
    Success,
    Fail,
    Termination,
    Cancel
  }

  /**
   * Builds the SDK client from the broker's access key pair and endpoint, adding the security
   * token only for STS logins. Any failure, including the empty endpoint check and an invalid
   * config, is caught and rethrown as a TeleportException built with only DATA_WORKS_CLIENT_ERROR,
   * without the original exception or message attached.
   */
  public DataWorksClient(BrokerProperties brokerProperties) {
    try {
      String endpoint = brokerProperties.getEndpoint();
      // hasText rejects null, empty and whitespace-only endpoints before any config is built.
      if (!StringUtils.hasText(endpoint)) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_CLIENT_ERROR, "DataWorks endpoint is empty");
      }
      Config config = new Config()
          .setAccessKeyId(brokerProperties.getAccessKeyId())
          .setAccessKeySecret(brokerProperties.getAccessKeySecret())
          .setEndpoint(brokerProperties.getEndpoint());
      // Temporary STS credentials need their token; for other login types the token is left unset.
      if (brokerProperties.getLoginType() == CloudAccessType.STS) {
        config.setSecurityToken(brokerProperties.getSecurityToken());
      }

      this.client = new Client(config);
    } catch (Exception ex) {
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_CLIENT_ERROR);
    }
  }

  /**
   * Creates a node in the given project from a spec JSON string, under the MANUAL_TASK scene, and
   * returns the new node id from the response body.
   */
  public Long createNode(Long projectId, String spec) {
    CreateNodeRequest createNodeRequest = new CreateNodeRequest()
        .setProjectId(projectId)
        .setScene(MANUAL_TASK)
        .setSpec(spec);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      CreateNodeResponse nodeResponse = this.client.createNodeWithOptions(createNodeRequest, runtime);
      // A non-200 status throws here, but the catch below catches it as well and rethrows a new
      // TeleportException wrapping it, so callers always see DATA_WORKS_REQUEST_ERROR from this
      // method.
      if (HttpStatus.OK.value() != nodeResponse.getStatusCode()) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, "CreateNode");
      }
      CreateNodeResponseBody createNodeResponseBody = nodeResponse.getBody();
      log.info("[DataWorks] CreateNodeResponseBody:{}", createNodeResponseBody);
      return createNodeResponseBody.getId();
    } catch (Exception _error) {
      log.error("[DataWorks] CreateNode", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * 查询任务节点的详情
   *
   * @return 详情
   */
  public GetNodeResponseBody.GetNodeResponseBodyNode getNode(Long projectId, Long nodeId) {
    // Looks up a node by project and node id; the body's node object is returned as is, and
    // failures follow the same status-check and wrap path as createNode.
    GetNodeRequest getNodeRequest = new GetNodeRequest()
        .setProjectId(projectId)
        .setId(nodeId);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      GetNodeResponse nodeResponse = this.client.getNodeWithOptions(getNodeRequest, runtime);
      if (HttpStatus.OK.value() != nodeResponse.getStatusCode()) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, "GetNodeRequest");
      }
      GetNodeResponseBody getNodeResponseBody = nodeResponse.getBody();
      log.info("[DataWorks] GetNode:{}", getNodeResponseBody);
      return getNodeResponseBody.getNode();
    } catch (Exception _error) {
      log.error("[DataWorks] GetNode", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * Deletes a node and returns the service's success flag; a deletion reported as unsuccessful is
   * returned, not thrown, and only a non-200 status or a request exception throws.
   */
  public Boolean deleteNode(Long projectId, Long nodeId) {
    DeleteNodeRequest deleteNodeRequest = new DeleteNodeRequest()
        .setProjectId(projectId)
        .setId(nodeId);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      DeleteNodeResponse nodeResponse = this.client.deleteNodeWithOptions(deleteNodeRequest, runtime);
      if (HttpStatus.OK.value() != nodeResponse.getStatusCode()) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, "DeleteNode");
      }
      DeleteNodeResponseBody deleteNodeResponseBody = nodeResponse.getBody();
      log.info("[DataWorks] DeleteNode:{}", deleteNodeResponseBody);
      return deleteNodeResponseBody.getSuccess();
    } catch (Exception _error) {
      log.error("[DataWorks] DeleteNode", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * Fetches a task by its id alone, with no project id, and returns the task object from the body.
   */
  public GetTaskResponseBody.GetTaskResponseBodyTask getTask(Long taskId) {
    GetTaskRequest getTaskRequest = new GetTaskRequest()
        .setId(taskId);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      GetTaskResponse getTaskResponse = client.getTaskWithOptions(getTaskRequest, runtime);
      if (HttpStatus.OK.value() != getTaskResponse.getStatusCode()) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, "GetTask");
      }
      GetTaskResponseBody body = getTaskResponse.getBody();
      log.info("[DataWorks] GetTask:{}", body);
      return body.getTask();
    } catch (Exception _error) {
      log.error("[DataWorks] GetTask", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * Lists manual Shell tasks in a project that run on the given resource group and match the name.
   * No page number or size is set, so only the tasks in the single page this request returns come
   * back, read from the body's paging info.
   */
  public List<ListTasksResponseBody.ListTasksResponseBodyPagingInfoTasks> listTasks(Long projectId, String taskName, String resourceGroupId) {
    ListTasksRequest listTasksRequest = new ListTasksRequest()
        .setProjectId(projectId)
        .setTaskType(TaskNodeType.SHELL.getType())
        .setTriggerType(MANUAL_TRIGGER_TYPE)
        .setRuntimeResource(resourceGroupId)
        .setName(taskName);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      ListTasksResponse listTasksResponse = this.client.listTasksWithOptions(listTasksRequest, runtime);
      if (HttpStatus.OK.value() != listTasksResponse.getStatusCode()) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, "ListTasks");
      }
      ListTasksResponseBody responseBody = listTasksResponse.getBody();
      return responseBody.getPagingInfo().getTasks();
    } catch (Exception _error) {
      log.error("[DataWorks] DeleteNode", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * Submits all given ad hoc tasks as one workflow instance for the business date and returns its
   * id. On success it also writes that id into every element of adhocTaskList, so the caller's
   * objects are changed in place. buildTasks runs before the try, so an error while building tasks
   * propagates unwrapped.
   */
  public Long execMultiAdhocTask(Long projectId, String owner, String title, List<DataWorksAdhocTask> adhocTaskList, Long bizDate) {
    // 构建Tasks列表
    List<ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasks> tasks = buildTasks(adhocTaskList);
    ExecuteAdhocWorkflowInstanceRequest executeAdhocWorkflowInstanceRequest = new ExecuteAdhocWorkflowInstanceRequest()
        .setTasks(tasks)
        .setName(title)
        .setProjectId(projectId)
        .setOwner(owner)
        .setBizDate(bizDate);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      ExecuteAdhocWorkflowInstanceResponse adhocTaskResponse = this.client.executeAdhocWorkflowInstanceWithOptions(executeAdhocWorkflowInstanceRequest, runtime);
      ExecuteAdhocWorkflowInstanceResponseBody body = adhocTaskResponse.getBody();
      // Here only a null body is checked, not the HTTP status; the TeleportException thrown is
      // caught below and rewrapped as DATA_WORKS_REQUEST_ERROR.
      if (body == null) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_RESPONSE_BODY_EMPTY, "ExecAdhocTask");
      }
      log.info("[DataWorks] ExecAdhocTask: projectId={}, bizDate={}, workflowInstanceId={}" , projectId, bizDate, body.getWorkflowInstanceId());
      // 回填
      for (DataWorksAdhocTask dataWorksAdhocTask : adhocTaskList) {
        // Every task gets the same workflow instance id, since they were all submitted in one
        // request; this happens only after a non-null body.
        dataWorksAdhocTask.setWorkflowInstanceId(body.getWorkflowInstanceId());
      }
      return body.getWorkflowInstanceId();
    } catch (Exception _error) {
      log.error("[DataWorks] ExecAdhocTask", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  // 构建Tasks列表的辅助方法
  private List<ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasks> buildTasks(List<DataWorksAdhocTask> adhocTaskList) {
    // Converts each DataWorksAdhocTask into one request task, in list order; an empty input yields
    // an empty list.
    List<ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasks> buf = new ArrayList<>();

    for (DataWorksAdhocTask dataWorksAdhocTask : adhocTaskList) {
      // The task's script text is sent as the script content.
      ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksScript script = new ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksScript()
          .setContent(dataWorksAdhocTask.getScript());

      // Resource group and image are copied as given; cu falls back to DEFAULT_CU, so a task with
      // cu null or "  " is sent with "1".
      ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksRuntimeResource runtimeResource =
          new ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksRuntimeResource()
          .setResourceGroupId(dataWorksAdhocTask.getResourceGroupId())
          .setImage(dataWorksAdhocTask.getImage())
          .setCu(StringUtils.hasText(dataWorksAdhocTask.getCu()) ? dataWorksAdhocTask.getCu() : DEFAULT_CU);

      // taskUid becomes the client unique code of the request task; a null nodeType means Shell,
      // otherwise the enum's type string is used.
      ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasks task =
          new ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasks()
          .setClientUniqueCode(dataWorksAdhocTask.getTaskUid())
          .setName(dataWorksAdhocTask.getTaskName())
          .setType(dataWorksAdhocTask.getNodeType() == null ? TaskNodeType.SHELL.getType() : dataWorksAdhocTask.getNodeType().getType())
          .setOwner(dataWorksAdhocTask.getOwner())
          .setRuntimeResource(runtimeResource)
          .setScript(script);

      // 设置输出
      if (dataWorksAdhocTask.getOutputs() != null && !dataWorksAdhocTask.getOutputs().isEmpty()) {
        // Outputs are set only when the list has entries; each string becomes one task output in
        // list order, so a task with outputs ["a", "b"] is sent with two entries.
        ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksOutputs outputs =
            new ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksOutputs();

        List<ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksOutputsTaskOutputs> taskOutputs =
            new ArrayList<>();

        for (String output : dataWorksAdhocTask.getOutputs()) {
          taskOutputs.add(new ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksOutputsTaskOutputs()
              .setOutput(output));
        }
        outputs.setTaskOutputs(taskOutputs);
        task.setOutputs(outputs);
      }
      // 设置输入
      if (dataWorksAdhocTask.getDependencies() != null && !dataWorksAdhocTask.getDependencies().isEmpty()) {
        // Dependencies are likewise sent only when non-empty, each string as one upstream output
        // value, the same kind of string the outputs block sends.
        List<ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksDependencies> dependencies =
            new ArrayList<>();

        for (String dependency : dataWorksAdhocTask.getDependencies()) {
          dependencies.add(new ExecuteAdhocWorkflowInstanceRequest.ExecuteAdhocWorkflowInstanceRequestTasksDependencies()
              .setUpstreamOutput(dependency));
        }
        task.setDependencies(dependencies);
      }
      buf.add(task);
    }
    return buf;
  }

  /**
   * 终止工作流实例
   *
   * @param workflowInstanceIdList 工作流实例 ID 列表
   * @return 终止结果 SuccessInfo
   */
  public Map<String, SuccessInfoValue> stopWorkflowInstance(List<Long> workflowInstanceIdList) {
    // Sends all ids in one stop request and returns the body's SuccessInfo map unchanged; no HTTP
    // status check is made, only a null-body check, and any failure is rethrown as
    // DATA_WORKS_REQUEST_ERROR.
    StopWorkflowInstancesRequest stopWorkflowInstancesRequest = new StopWorkflowInstancesRequest()
        .setIds(workflowInstanceIdList);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      StopWorkflowInstancesResponse stopTaskResponse = this.client.stopWorkflowInstancesWithOptions(stopWorkflowInstancesRequest, runtime);
      StopWorkflowInstancesResponseBody body = stopTaskResponse.getBody();
      if (body == null) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_RESPONSE_BODY_EMPTY, "StopWorkflowInstances");
      }
      return body.getSuccessInfo();
    } catch (Exception _error) {
      log.error("[DataWorks] StopWorkflowInstances", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * 获取 DataWorks 的任务实例
   */
  public ListTaskInstancesResponseBody.ListTaskInstancesResponseBodyPagingInfoTaskInstances getTaskInstance(Long projectId,
      Long bizDate,
      Long workflowInstanceId,
      String taskName) {
    // Filters task instances by project, business date and workflow instance, adding the task name
    // only when it has text, so a null or blank name lists task instances of the whole workflow.
    ListTaskInstancesRequest listTaskInstancesRequest = new ListTaskInstancesRequest()
        .setProjectId(projectId)
        .setBizdate(bizDate)
        .setWorkflowInstanceId(workflowInstanceId);
    if (StringUtils.hasText(taskName)) {
      listTaskInstancesRequest.setTaskName(taskName);
    }
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      ListTaskInstancesResponse getTaskInstanceResponse = this.client.listTaskInstancesWithOptions(listTaskInstancesRequest, runtime);
      ListTaskInstancesResponseBody body = getTaskInstanceResponse.getBody();
      if (body == null) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_RESPONSE_BODY_EMPTY, "ListTaskInstances");
      }
      List<ListTaskInstancesResponseBody.ListTaskInstancesResponseBodyPagingInfoTaskInstances> pagingInfoTaskInstances
          = body.getPagingInfo().getTaskInstances();
      // An empty or null list throws, and that exception is caught below and rewrapped, so an
      // empty result surfaces as an exception rather than as null.
      if (CollectionUtils.isEmpty(pagingInfoTaskInstances)) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, "DataWorks task instance is empty");
      }
      log.info("[DataWorks] ListTaskInstances:{}", body);
      // Only the first instance of the returned page is used; if several match, for example when
      // no task name is given, the rest are ignored.
      return pagingInfoTaskInstances.get(0);
    } catch (Exception _error) {
      log.error("[DataWorks] ListTaskInstances", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * Fetches one task instance by its own id, checking only for a null body before logging and
   * returning the instance object.
   */
  public GetTaskInstanceResponseBody.GetTaskInstanceResponseBodyTaskInstance getTaskInstance(Long taskInstanceId) {
    GetTaskInstanceRequest getTaskInstanceRequest = new GetTaskInstanceRequest()
        .setId(taskInstanceId);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      GetTaskInstanceResponse getTaskInstanceResponse = this.client.getTaskInstanceWithOptions(getTaskInstanceRequest, runtime);
      GetTaskInstanceResponseBody body = getTaskInstanceResponse.getBody();
      if (body == null) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_RESPONSE_BODY_EMPTY, "GetTaskInstance");
      }
      log.info("[DataWorks] GetTaskInstance: instanceId={}", body.getTaskInstance().getId());

      return body.getTaskInstance();
    } catch (Exception _error) {
      log.error("[DataWorks] GetTaskInstance", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * Returns the log text of one task instance as a string from the body, after a null-body check
   * only.
   */
  public String getTaskInstanceLog(Long instanceId) {
    log.info("[DataWorks] get task instance log, taskId={}", instanceId);
    GetTaskInstanceLogRequest getTaskInstanceLogRequest = new GetTaskInstanceLogRequest()
        .setId(instanceId);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      GetTaskInstanceLogResponse getTaskInstanceLogResponse = this.client.getTaskInstanceLogWithOptions(getTaskInstanceLogRequest, runtime);
      GetTaskInstanceLogResponseBody body = getTaskInstanceLogResponse.getBody();
      if (body == null) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_RESPONSE_BODY_EMPTY, "GetTaskInstanceLog");
      }
      return body.getTaskInstanceLog();
    } catch (Exception _error) {
      log.error("[DataWorks] GetTaskInstanceLog", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * Returns the project details; unlike most methods here it checks both a 200 status and a
   * non-null body.
   */
  public GetProjectResponseBody.GetProjectResponseBodyProject getProject(Long projectId) {
    GetProjectRequest getProjectRequest = new GetProjectRequest()
        .setId(projectId);
    RuntimeOptions runtime = new RuntimeOptions();
    try {
      GetProjectResponse getProjectResponse = this.client.getProjectWithOptions(getProjectRequest, runtime);
      if (HttpStatus.OK.value() != getProjectResponse.getStatusCode()) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, "GetProject");
      }
      GetProjectResponseBody body = getProjectResponse.getBody();
      if (body == null) {
        throw new TeleportException(TeleportStatusCode.DATA_WORKS_RESPONSE_BODY_EMPTY, "GetProject");
      }
      return body.getProject();
    } catch (Exception _error) {
      log.error("[DataWorks] GetProject", _error);
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, _error);
    }
  }

  /**
   * Builds the resource spec JSON for a JAR file resource run with ODPS_JAR; jarName is used for
   * both the resource name and the script path. It is inserted without JSON escaping, so it must
   * not contain quotes or backslashes.
   */
  public String getSparkJarSpec(String jarName) {
      return String.format("""
          {
              "version": "1.1.0",
              "kind": "Resource",
              "spec": {
                  "fileResources": [
                      {
                          "name": "%s",
                          "script": {
                              "path": "%s",
                              "runtime": {
                                  "command": "ODPS_JAR"
                              }
                          },
                          "type": "jar"
                      }
                  ]
              }
          }
          """, jarName, jarName);
  }

  /**
   * Uploads a JAR and publishes it, using the spec from getSparkJarSpec and the given path as the
   * resource file.
   */
  public void uploadSparkJar(Long projectId, String jarName, String jarPath) throws Exception {
      uploadResource(projectId, getSparkJarSpec(jarName), jarPath);
  }

  /**
   * Creates the resource, then runs the Online pipeline for the new id and waits until it ends.
   * Any end status other than Success, that is Fail, Termination or Cancel, throws
   * HTTP_REQUEST_ERROR naming the resource path; SDK errors from creation propagate unwrapped.
   */
  public void uploadResource(Long projectId, String resourceSpec, String resourcePath) throws Exception {
      Long resourceId = createResource(projectId, resourceSpec, resourcePath);
      PipeLineStatus pipeLineStatus = onlineResource(projectId, resourceId);
      if (pipeLineStatus != PipeLineStatus.Success) {
        throw new TeleportException(TeleportStatusCode.HTTP_REQUEST_ERROR, String.format("Upload resource %s failed", resourcePath));
      }
  }

  /**
   * Sends the spec and file path in one create call with default options and returns the id of the
   * new resource; no status or body check is made.
   */
  private Long createResource(Long projectId, String resourceSpec, String resourceFile) throws Exception {
      CreateResourceRequest createResourceRequest = new CreateResourceRequest()
              .setProjectId(projectId)
              .setSpec(resourceSpec)
              .setResourceFile(resourceFile);
      CreateResourceResponse response = client.createResource(createResourceRequest);
      return response.getBody().getId();
  }

  /**
   * Reports whether a Jar resource with exactly this name exists in the project.
   */
  public boolean existsResource(Long projectId, String resourceName) throws Exception {
      // Jar resources are read a page of 100 at a time, until the name is found or a page comes
      // back short. Names are compared exactly, with case.
      for (int pageNumber = 1; ; pageNumber++) {
          ListResourcesRequest request = new ListResourcesRequest()
                  .setType("Jar")
                  .setPageNumber(pageNumber)
                  .setPageSize(100)
                  .setProjectId(projectId);
          ListResourcesResponse listResourcesResponse = client.listResources(request);
          ListResourcesResponseBody listResourcesResponseBody = listResourcesResponse.getBody();
          ListResourcesResponseBody.ListResourcesResponseBodyPagingInfo pagingInfo = listResourcesResponseBody.getPagingInfo();
          if (pagingInfo.resources.stream().anyMatch(resource -> resource.name.equals(resourceName))) {
              return true;
          }
          // With 250 Jar resources and no match, pages of 100, 100 and 50 are read and the third
          // returns false; with exactly 200, a third, empty page is read before false.
          if (pagingInfo.resources.size() < 100) {
              return false;
          }
      }
  }

  /**
   * Starts an Online pipeline run for one resource id and drives it to an end status. Each poll,
   * while the run is Running and the stage of the awaited step is Success, the counter moves on
   * and the stage with the next step is executed if it is still Init. For example, with stage 1
   * Success and stage 2 Init, stage 2 is executed and the loop then waits for step 2 to succeed
   * before looking at step 3.
   */
  private PipeLineStatus onlineResource(Long projectId, Long resourceId) throws Exception {
      String pipelineId = createOnlinePipelineRun(projectId, List.of(resourceId.toString()));
      // Compared with each stage's step through equals, so matching is by Integer value, not
      // identity.
      Integer onlineStep = 1;
      while (true) {
          GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipeline pipelineStatus =
                  delayedRun(() -> getPipelineRun(client, projectId,pipelineId));
          // Any status not handled below, such as Init, makes the loop poll again after the next
          // pause.
          if (pipelineStatus.getStatus().equals(PipeLineStatus.Running.name())) {
              boolean thisStageFinish = false;
              for (GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipelineStages stage : pipelineStatus.getStages()) {
                  if (stage.getStep().equals(onlineStep) && stage.getStatus().equals(PipeLineStatus.Success.name())) {
                      thisStageFinish = true;
                      break;
                  }
              }
              // The counter advances whenever the awaited step has succeeded, even if no stage
              // with the next step is in Init; then nothing is executed and the loop waits on the
              // new step.
              if (thisStageFinish) {
                  onlineStep++;
                  for (GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipelineStages stage : pipelineStatus.getStages()) {
                      if (stage.getStep().equals(onlineStep) && stage.getStatus().equals(PipeLineStatus.Init.name())) {
                          // The stage is executed after a 500 ms pause; its success flag is not
                          // used, as the next poll shows whether the stage moved on.
                          delayedRun(() -> execPipelineRunStage(client, projectId, pipelineId, stage.getCode()));
                          break;
                      }
                  }
              }
          } else if (pipelineStatus.getStatus().equals(PipeLineStatus.Success.name())) {
              return PipeLineStatus.Success;
          } else if (pipelineStatus.getStatus().equals(PipeLineStatus.Fail.name())) {
              return PipeLineStatus.Fail;
          } else if (pipelineStatus.getStatus().equals(PipeLineStatus.Termination.name())) {
              return PipeLineStatus.Termination;
          } else if (pipelineStatus.getStatus().equals(PipeLineStatus.Cancel.name())) {
              return PipeLineStatus.Cancel;
          }
      }
  }

  /**
   * Reads the current pipeline run for the project and run id and returns its pipeline part, which
   * carries the overall status and the stages polled by onlineResource.
   */
  private GetPipelineRunResponseBody.GetPipelineRunResponseBodyPipeline getPipelineRun(Client client, Long projectId, String pipelineId)
          throws Exception {
      GetPipelineRunRequest request = new GetPipelineRunRequest().setProjectId(projectId).setId(pipelineId);
      GetPipelineRunResponse response = client.getPipelineRun(request);
      return response.getBody().getPipeline();
  }

  /**
   * Executes one stage of a pipeline run, identified by its code, and returns the service's
   * success flag.
   */
  public boolean execPipelineRunStage(Client client, Long projectId, String id, String code) throws Exception {
      ExecPipelineRunStageRequest request = new ExecPipelineRunStageRequest()
              .setProjectId(projectId)
              .setId(id)
              .setCode(code);
      ExecPipelineRunStageResponse response = client.execPipelineRunStage(request);
      return response.getBody().getSuccess();
  }

  /**
   * Creates a pipeline run of type Online for the given object ids and returns the run id used for
   * polling.
   */
  private String createOnlinePipelineRun(Long projectId, List<String> objectIds) throws Exception {
      CreatePipelineRunRequest request = new CreatePipelineRunRequest()
              .setProjectId(projectId)
              .setObjectIds(objectIds)
              .setType("Online");
      CreatePipelineRunResponse response = client.createPipelineRun(request);
      return response.getBody().getId();
  }

  /**
   * Builds and submits one data integration job and returns its id. Each OSS path becomes its own
   * table mapping with a single FILE selection rule whose expression is the path, and each entry
   * of properties becomes one runtime setting, in the map's iteration order. An empty path list or
   * property map yields an empty list in the request; a null one throws NullPointerException
   * before the request is sent.
   */
  public long doCreateDiJob(
      Long projectId,
      String sourceType,
      String targetType,
      String resourceGroup,
      String jobType,
      String jobName,
      List<String> ossFilePaths,
      Map<String, String> properties) throws Exception {
    CreateDIJobRequest createDIJobRequest = new CreateDIJobRequest();
    createDIJobRequest.setProjectId(projectId);
    createDIJobRequest.setJobName(jobName);
    // Only null or "" defaults to FileCopy, since commons-lang isEmpty treats " " as a value.
    if (org.apache.commons.lang3.StringUtils.isEmpty(jobType)) {
      jobType = "FileCopy";
    }
    createDIJobRequest.setMigrationType(jobType);
    createDIJobRequest.setSourceDataSourceType(sourceType);
    createDIJobRequest.setDestinationDataSourceType(targetType);
    CreateDIJobRequestSourceDataSourceSettings srcDatasourceSetting = new CreateDIJobRequestSourceDataSourceSettings();
    // Source and destination each get one settings entry named "mock", the source with an empty
    // property map.
    srcDatasourceSetting.setDataSourceName("mock");
    Map<String, String> props = new HashMap<>();
    srcDatasourceSetting.setDataSourceProperties(
        CreateDIJobRequestSourceDataSourceSettingsDataSourceProperties.build(props));
    createDIJobRequest.setSourceDataSourceSettings(
        Arrays.asList(srcDatasourceSetting)
    );

    CreateDIJobRequestDestinationDataSourceSettings dstDatasourceSettings = new CreateDIJobRequestDestinationDataSourceSettings();
    dstDatasourceSettings.setDataSourceName("mock");
    createDIJobRequest.setDestinationDataSourceSettings(Arrays.asList(dstDatasourceSettings));

    CreateDIJobRequestResourceSettings resourceSettings = new CreateDIJobRequestResourceSettings();
    CreateDIJobRequestResourceSettingsScheduleResourceSettings schedulerResourceSettings = new CreateDIJobRequestResourceSettingsScheduleResourceSettings();
    // The resource group goes only into the schedule resource settings.
    schedulerResourceSettings.setResourceGroupIdentifier(resourceGroup);
    resourceSettings.setScheduleResourceSettings(schedulerResourceSettings);
    createDIJobRequest.setResourceSettings(resourceSettings);

    List<CreateDIJobRequestTableMappings> tableMappings = new ArrayList<>();
    for (String eachPath : ossFilePaths) {
      CreateDIJobRequestTableMappings tableMapping = new CreateDIJobRequestTableMappings();
      List<CreateDIJobRequestTableMappingsSourceObjectSelectionRules> sourceObjectSelectionRules = new ArrayList<>();
      CreateDIJobRequestTableMappingsSourceObjectSelectionRules sourceObjectSelectionRule = new CreateDIJobRequestTableMappingsSourceObjectSelectionRules();
      sourceObjectSelectionRule.setObjectType("FILE");
      sourceObjectSelectionRule.setExpression(eachPath);
      sourceObjectSelectionRules.add(sourceObjectSelectionRule);
      tableMapping.setSourceObjectSelectionRules(sourceObjectSelectionRules);
      tableMappings.add(tableMapping);
    }
    createDIJobRequest.setTableMappings(tableMappings);

    CreateDIJobRequestJobSettings jobSetting = new CreateDIJobRequestJobSettings();
    List<CreateDIJobRequestJobSettingsRuntimeSettings> runtimeSettings = new ArrayList<>();
    jobSetting.setRuntimeSettings(runtimeSettings);
    for (String key : properties.keySet()) {
      String value = properties.get(key);
      CreateDIJobRequestJobSettingsRuntimeSettings runtimeSetting =
          new CreateDIJobRequestJobSettingsRuntimeSettings();
      runtimeSetting.setName(key);
      runtimeSetting.setValue(value);
      runtimeSettings.add(runtimeSetting);
    }
    createDIJobRequest.setJobSettings(jobSetting);
    CreateDIJobResponse createDIJobResponse =
        client.createDIJob(createDIJobRequest);
    log.info("create job finished, response job id is " + createDIJobResponse.getBody().getDIJobId());
    log.info("create job finished, response is {}", JSONObject.toJSONString(createDIJobResponse.getBody()));
    // The Long job id from the body is unboxed into the primitive long return value.
    return createDIJobResponse.getBody().getDIJobId();
  }

  /**
   * Starts a DI job by id and logs the response body as JSON; nothing in the body is checked and
   * nothing is returned.
   */
  public void startDIJob(long jobId) throws Exception {
    StartDIJobRequest startDIJobRequest = new StartDIJobRequest();
    startDIJobRequest.setDIJobId(jobId);
    StartDIJobResponse response = client.startDIJob(startDIJobRequest);
    log.info("Start DI job with body:{}", JSON.toJSONString(response.getBody()));
  }

  /**
   * Sleeps for DELAYED_TIME_MS on the calling thread before each delayed call.
   */
  private void pauseForAMoment() {
    try {
      // If the thread is interrupted, the flag is restored and the delayed call is not made; the
      // exception ends the polling.
      Thread.sleep(DELAYED_TIME_MS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new TeleportException(TeleportStatusCode.DATA_WORKS_REQUEST_ERROR, e);
    }
  }

  /**
   * Runs one call after the fixed pause. Every exception, including the TeleportException from an
   * interrupted sleep, is logged by message only and rethrown as a RuntimeException with the
   * original as cause, which ends onlineResource's loop.
   */
  private <T> T delayedRun(DelayedRunnable<T> runnable) {
    try {
      pauseForAMoment();
      return runnable.call();
    } catch (Exception e) {
      log.error("Error occurred while running delayed task: {}", e.getMessage());
      throw new RuntimeException(e);
    }
  }
  /**
   * Callable-like type whose call may throw checked exceptions, so SDK calls can be passed as
   * lambdas to delayedRun.
   */
  @FunctionalInterface
  interface DelayedRunnable<T> {
    T call() throws Exception;
  }
}
