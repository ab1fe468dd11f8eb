/*
 * Checks each DataWorksClient call against the SDK server in stubs/. The calls tested are reading
 * a project, creating, reading and deleting nodes, ad hoc runs of dependent tasks with their
 * instances, logs and stop, Spark jar resources and a DI job. Each test instance gets its own name
 * suffix, and assertFails compares only the status code of the TeleportException thrown.
 */
package com.aliyun.migration.teleport.cloud.dataworks;

import static com.aliyun.migration.teleport.common.constants.TeleportStatusCode.DATA_WORKS_CLIENT_ERROR;
import static com.aliyun.migration.teleport.common.constants.TeleportStatusCode.DATA_WORKS_REQUEST_ERROR;
import static com.aliyun.migration.teleport.common.constants.TeleportStatusCode.HTTP_REQUEST_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.dataworks_public20240518.models.SuccessInfoValue;
import com.aliyun.migration.teleport.cloud.entity.BrokerProperties;
import com.aliyun.migration.teleport.cloud.entity.DataWorksAdhocTask;
import com.aliyun.migration.teleport.cloud.entity.DataWorksResourceGroupDTO;
import com.aliyun.migration.teleport.cloud.service.PropertiesBuilder;
import com.aliyun.migration.teleport.cloud.utils.IdGenerator;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.tea.TeaException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs against the DataWorks SDK stand-in in stubs/, which keeps what the calls create for every client of
 * the same endpoint; names carry a unique suffix.
 */
class DataWorksClientTest {

    private static final String GROUP = "Serverless_res_group_1";
    /**
     * The same business date is passed when starting runs and when looking up their instances.
     */
    private static final Long BIZ_DATE = 1735660800000L;

    /**
     * The project id is given as the string "10001" and read back through getProjectId as a Long.
     */
    private final BrokerProperties props = PropertiesBuilder.buildDataWorksProperties(DataWorksResourceGroupDTO.builder()
            .projectId("10001").regionId("cn-hangzhou").owner(2000000000000002L).serverlessResourceGroupId(GROUP).build(), null);
    private final Long project = props.getProjectId();
    private final DataWorksClient client = new DataWorksClient(props);
    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * suffix.
     */
    private final String unique = IdGenerator.generateUUID();

    private static void assertFails(TeleportStatusCode code, Executable call) {
        assertEquals(code, assertThrows(TeleportException.class, call).getStatusCode());
    }

    /**
     * Starts one ad hoc run of the given tasks under the shared project, owner and business date,
     * and returns the run id, which the dependency test also finds as the workflow instance id.
     */
    private Long run(DataWorksAdhocTask... tasks) {
        return client.execMultiAdhocTask(project, props.getOwner(), "run", List.of(tasks), BIZ_DATE);
    }

    private DataWorksAdhocTask task(String name, List<String> outputs, List<String> dependencies) {
        // The task name carries the suffix used for lookups, while the script only echoes the bare
        // name, which the log test reads back.
        return DataWorksAdhocTask.builder().projectId(project).taskUid(name).taskName(name + unique).script("echo " + name)
                .resourceGroupId(GROUP).image("shell").owner(props.getOwner()).outputs(outputs).dependencies(dependencies).build();
    }

    @Test
    void clientNeedsAnEndpoint() {
        // An empty endpoint fails in the constructor, before any request is sent.
        assertFails(DATA_WORKS_CLIENT_ERROR, () -> new DataWorksClient(BrokerProperties.builder().endpoint("").build()));
    }

    @Test
    void getProject() {
        assertEquals("lhm_demo", client.getProject(project).getName());
        // -1 serves in these tests as an id that never exists, to reach the not-found path.
        assertFails(DATA_WORKS_REQUEST_ERROR, () -> client.getProject(-1L));
    }

    @Test
    void nodesAreCreatedReadAndDeleted() {
        String spec = "{\"kind\":\"Node\",\"spec\":{\"nodes\":[{\"name\":\"n" + unique + "\"}]}}";
        Long node = client.createNode(project, spec);
        assertEquals(spec, client.getNode(project, node).getSpec());
        assertTrue(client.deleteNode(project, node));
        // After deletion, reading the node and deleting it again both throw the request code
        // instead of returning false.
        assertFails(DATA_WORKS_REQUEST_ERROR, () -> client.getNode(project, node));
        assertFails(DATA_WORKS_REQUEST_ERROR, () -> client.deleteNode(project, node));
    }

    @Test
    void tasksOfARunAreReadAndListedByGroupAndName() {
        Long run = run(task("scan", null, null));
        // The run holds a single task, so no task name is passed here.
        Long taskId = client.getTaskInstance(project, BIZ_DATE, run, null).getTaskId();
        assertEquals("scan" + unique, client.getTask(taskId).getName());
        // Listing filters by both name and resource group: the same name under other_group returns
        // nothing.
        assertEquals(List.of(taskId), client.listTasks(project, "scan" + unique, GROUP).stream().map(t -> t.getId()).toList());
        assertTrue(client.listTasks(project, "scan" + unique, "other_group").isEmpty());
        assertFails(DATA_WORKS_REQUEST_ERROR, () -> client.getTask(-1L));
    }

    @Test
    void adhocRunOfDependentTasksThenItsInstanceLogAndStop() {
        DataWorksAdhocTask load = task("load", List.of("out" + unique), null);
        // check depends on the output name that load declares, which links the two tasks in one
        // run.
        Long run = run(load, task("check", null, List.of("out" + unique)));
        assertEquals(run, load.getWorkflowInstanceId());

        // Finds the instance by its suffixed task name within the run, then reads it again by
        // instance id.
        var listed = client.getTaskInstance(project, BIZ_DATE, run, "check" + unique);
        assertEquals("Success", listed.getStatus());
        var instance = client.getTaskInstance(listed.getId());
        assertEquals("check" + unique, instance.getTaskName());
        // The log compared here is exactly the script text given to the task.
        assertEquals("echo check", client.getTaskInstanceLog(instance.getId()));

        // A mix of a real id and an unknown id doesn't throw; results are keyed by the id as a
        // string and report success for each id.
        Map<String, SuccessInfoValue> stopped = client.stopWorkflowInstance(List.of(run, -1L));
        assertTrue(stopped.get(run.toString()).getSuccess());
        assertFalse(stopped.get("-1").getSuccess());
    }

    @Test
    void adhocRunErrors() {
        // A dependency on an output that no task declares makes the run fail to start.
        assertFails(DATA_WORKS_REQUEST_ERROR, () -> run(task("orphan", null, List.of("nowhere" + unique))));
        Long run = run(task("lone", null, null));
        // A name that isn't in the run throws rather than returning null.
        assertFails(DATA_WORKS_REQUEST_ERROR, () -> client.getTaskInstance(project, BIZ_DATE, run, "absent"));
        assertFails(DATA_WORKS_REQUEST_ERROR, () -> client.getTaskInstance(-1L));
        assertFails(DATA_WORKS_REQUEST_ERROR, () -> client.getTaskInstanceLog(-1L));
    }

    @Test
    void uploadedSparkJarExistsAndAPublishOfAnUnreadableFileFails(@TempDir Path dir) throws Exception {
        String jar = "spark-" + unique + ".jar";
        Path file = Files.write(dir.resolve(jar), new byte[] {'P', 'K'});
        assertFalse(client.existsResource(project, jar));
        client.uploadSparkJar(project, jar, file.toString());
        assertTrue(client.existsResource(project, jar));

        String missing = "missing-" + unique + ".jar";
        // Publishing a local file that doesn't exist fails with the HTTP request code, not a
        // DataWorks code.
        assertFails(HTTP_REQUEST_ERROR,
                () -> client.uploadResource(project, client.getSparkJarSpec(missing), dir.resolve(missing).toString()));
    }

    @Test
    void diJobIsCreatedThenStarted() throws Exception {
        // Returns the new job's id as a primitive long, which startDIJob takes next.
        long job = client.doCreateDiJob(project, "OSS", "OSS", GROUP, null, "copy-" + unique,
                List.of("oss://bucket/data/a.csv"), Map.of("concurrency", "2"));
        client.startDIJob(job);
        // For an unknown id, the SDK's TeaException comes through as is rather than wrapped in
        // TeleportException.
        assertThrows(TeaException.class, () -> client.startDIJob(-1L));
    }
}
