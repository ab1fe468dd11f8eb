/*
 * Checks how OssEventMessageHandler drains an MNS queue of OSS object-created notifications,
 * against the MnsServer and OssServer started once for the class. Each test builds a queue through
 * PropertiesBuilder, uploads objects and queues their notifications, then calls handle() on a
 * TaskHandler. The handler is expected to read each named object, parse it into a Task and delete
 * the message. It also covers messages that are declined or carry no payload, an empty or absent
 * queue, and a body MNS cannot decode. The tests expect handle() to return 0 when nothing is
 * popped and -1 for a message with no usable payload.
 */
package com.aliyun.migration.teleport.cloud.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.migration.teleport.cloud.entity.MnsProperties;
import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.cloud.enums.DeployEnv;
import com.aliyun.migration.teleport.cloud.service.PropertiesBuilder;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.migration.teleport.stubs.MnsServer;
import com.aliyun.migration.teleport.stubs.OssServer;
import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;
import com.aliyun.mns.model.QueueMeta;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class OssEventMessageHandlerTest {

    private static final String BUCKET = "lhm-events";
    /**
     * Gives 100 ms of margin so a message hidden by the last pop is visible again when the next
     * handle() runs.
     */
    private static final long PAST_TIMEOUT = 1100; // ms, past the 1 s visibility timeout
    private static MnsServer mns;
    private static OssServer oss;
    /**
     * One admin client for the class, used to create queues and put messages the way a
     * notification source would.
     */
    private static MNSClient admin;

    public record Task(String id, int step) {
    }

    /**
     * Records every accepted Task in arrival order, and lets a test make preAccept() decline so
     * that nothing reaches accept().
     */
    static class TaskHandler extends OssEventMessageHandler<Task> {
        final List<Task> accepted = new ArrayList<>();
        boolean open = true;

        TaskHandler(MnsProperties mnsProperties) {
            // Task.class tells the handler what type to parse the object content into, for example
            // {"id":"a","step":1} becomes Task("a", 1).
            super(mnsProperties, ossProperties(), Task.class);
        }

        @Override
        public boolean preAccept() {
            return open;
        }

        @Override
        public void accept(Task task) {
            accepted.add(task);
        }
    }

    @BeforeAll
    static void start() {
        mns = MnsServer.start();
        oss = OssServer.start();
        admin = new CloudAccount("mns-admin", "mns-admin-secret", mns.endpoint()).getMNSClient();
    }

    @AfterAll
    static void stop() {
        admin.close();
        mns.close();
        oss.close();
    }

    private static SinkProperties ossProperties() {
        return SinkProperties.builder().loginType(CloudAccessType.AK).endpoint(oss.endpoint()).bucket(BUCKET)
                .accessKeyId("oss-ak-id").accessKeySecret("oss-ak-secret").build();
    }

    /** MNS properties as built for the service, pointed at the stand-in; visibility 0 creates no queue. */
    private static MnsProperties queue(String namespace, DeployEnv env, long visibility) {
        // The queue name comes from the namespace, region and env, so "batch" gives
        // batch-cn-hangzhou-local under LOCAL and batch-cn-hangzhou-prod under PROD, and every
        // test gets its own queue. Only the endpoint is redirected to the local server.
        MnsProperties properties = PropertiesBuilder.buildMnsProperties("cn-hangzhou", env, "1000000000000001", namespace);
        properties.setEndpoint(mns.endpoint());
        // The visibility timeout is in seconds, so 1 makes a popped but undeleted message come
        // back after about a second.
        if (visibility > 0) {
            QueueMeta meta = new QueueMeta();
            meta.setQueueName(properties.getQueueName());
            meta.setVisibilityTimeout(visibility);
            admin.createQueue(meta);
        }
        return properties;
    }

    /** Queues JSON as OSS event notifications come: Message(String) sends its Base64. */
    private static void send(MnsProperties queue, String json) {
        admin.getQueueRef(queue.getQueueName()).putMessage(new Message(json));
    }

    /** Puts the object into OSS and queues the notification of its creation. */
    private static void sendEvent(MnsProperties queue, String key, String content) {
        // The object must exist before its notification is queued, because the handler fetches the
        // content by key when it processes the message.
        OssClient ossClient = new OssClient(ossProperties());
        ossClient.simpleUploadObject(key, content, "test");
        ossClient.close();
        // The notification carries only the bucket and the object key, so the Task can come only
        // from the uploaded object.
        send(queue, "{\"events\":[{\"eventName\":\"ObjectCreated:PutObject\",\"oss\":"
                + "{\"bucket\":{\"name\":\"" + BUCKET + "\"},\"object\":{\"key\":\"" + key + "\"}}}]}");
    }

    /**
     * Runs once with LOCAL and once with PROD, which PropertiesBuilder sets up with a key pair and
     * with an akless role ARN respectively, so both sign-in paths must reach the same queue.
     */
    @ParameterizedTest
    @EnumSource(value = DeployEnv.class, names = {"LOCAL", "PROD"})
    void batchIsParsedAcceptedAndDeleted(DeployEnv env) throws InterruptedException {
        MnsProperties queue = queue("batch", env, 1);
        sendEvent(queue, "tasks/a.json", "{\"id\":\"a\",\"step\":1}");
        sendEvent(queue, "tasks/b.json", "{\"id\":\"b\",\"step\":2}");
        TaskHandler handler = new TaskHandler(queue);

        // Both messages are expected in one call, and accepted in the order they were sent.
        assertEquals(2, handler.handle());
        assertEquals(List.of(new Task("a", 1), new Task("b", 2)), handler.accepted);
        Thread.sleep(PAST_TIMEOUT);
        // A zero after the visibility timeout shows the messages were deleted, not just hidden.
        assertEquals(0, handler.handle());
    }

    @Test
    void declinedMessageComesBackAfterVisibilityTimeout() throws InterruptedException {
        MnsProperties queue = queue("declined", DeployEnv.LOCAL, 1);
        sendEvent(queue, "tasks/c.json", "{\"id\":\"c\",\"step\":3}");
        TaskHandler handler = new TaskHandler(queue);
        handler.open = false;

        // The declined message still counts as handled, but it is neither accepted nor deleted.
        assertEquals(1, handler.handle());
        // Zero here because the declined message is invisible until its 1 s timeout runs out.
        assertEquals(0, handler.handle());
        assertTrue(handler.accepted.isEmpty());
        Thread.sleep(PAST_TIMEOUT);
        handler.open = true;
        // Once visible again and with the handler open, the same message is accepted exactly once.
        assertEquals(1, handler.handle());
        assertEquals(List.of(new Task("c", 3)), handler.accepted);
    }

    @Test
    void messageWithoutPayloadIsDeleted() throws InterruptedException {
        MnsProperties noEvents = queue("no-events", DeployEnv.LOCAL, 1);
        // Valid JSON with no "events" array, so there is no object to read.
        send(noEvents, "{\"Event\":\"Test\"}");
        MnsProperties emptyObject = queue("empty-object", DeployEnv.LOCAL, 1);
        // The object exists but is empty, so there is nothing to parse into a Task.
        sendEvent(emptyObject, "tasks/empty.json", "");
        List<TaskHandler> handlers = List.of(new TaskHandler(noEvents), new TaskHandler(emptyObject));

        for (TaskHandler handler : handlers) {
            assertEquals(-1, handler.handle());
        }
        Thread.sleep(PAST_TIMEOUT);
        for (TaskHandler handler : handlers) {
            // Zero after the timeout shows each payload-less message was deleted rather than left
            // to be retried.
            assertEquals(0, handler.handle());
            assertTrue(handler.accepted.isEmpty());
        }
    }

    @Test
    void nothingToPopGivesZero() {
        assertEquals(0, new TaskHandler(queue("empty", DeployEnv.LOCAL, 30)).handle());
        // Visibility 0 skips queue creation, so this expects a queue that does not exist to be
        // treated like an empty one instead of failing.
        assertEquals(0, new TaskHandler(queue("never-created", DeployEnv.LOCAL, 0)).handle());
    }

    @Test
    void bodyThatIsNotBase64IsAnMnsError() {
        MnsProperties queue = queue("not-base64", DeployEnv.LOCAL, 30);
        Message message = new Message();
        // A raw body skips the Base64 encoding that send() gets from Message(String), so decoding
        // fails inside the handler and must surface as MNS_ERROR.
        message.setMessageBodyAsRawString("{not base64}");
        admin.getQueueRef(queue.getQueueName()).putMessage(message);
        assertEquals(TeleportStatusCode.MNS_ERROR,
                assertThrows(TeleportException.class, () -> new TaskHandler(queue).handle()).getStatusCode());
    }
}
