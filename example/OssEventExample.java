/*
 * Runs one pass of the OSS event path on local OSS and MNS servers. It stores a JSON object,
 * queues an event whose key names that object, and calls the handler once so it can read the
 * object back as a Greeting. The settings for both services are built first and pointed at the
 * local endpoints. The object is uploaded and the queue created before the message is put, since
 * putMessage needs an existing queue.
 */
import com.aliyun.migration.teleport.cloud.entity.MnsProperties;
import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.cloud.enums.DeployEnv;
import com.aliyun.migration.teleport.cloud.oss.OssClient;
import com.aliyun.migration.teleport.cloud.oss.OssEventMessageHandler;
import com.aliyun.migration.teleport.cloud.service.PropertiesBuilder;
import com.aliyun.migration.teleport.stubs.MnsServer;
import com.aliyun.migration.teleport.stubs.OssServer;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;
import com.aliyun.mns.model.QueueMeta;

/**
 * Writes a message to OSS, queues the OSS event that names it, and lets an OssEventMessageHandler
 * read it back, all against the local OSS and MNS stand-ins.
 */
public class OssEventExample {

    /**
     * Target type for the stored JSON; its component names match the fields from and text in the
     * uploaded object.
     */
    public record Greeting(String from, String text) {
    }

    static class GreetingHandler extends OssEventMessageHandler<Greeting> {
        GreetingHandler(MnsProperties mns, SinkProperties oss) {
            // Greeting.class gives the generic base the runtime type for the JSON body.
            super(mns, oss, Greeting.class);
        }

        @Override
        public void accept(Greeting greeting) {
            System.out.println("accepted: " + greeting);
        }
    }

    public static void main(String[] args) {
        try (OssServer ossServer = OssServer.start(); MnsServer mnsServer = MnsServer.start()) {
            SinkProperties oss = SinkProperties.builder().loginType(CloudAccessType.AK)
                    .accessKeyId("example-ak").accessKeySecret("example-secret")
                    .endpoint(ossServer.endpoint()).bucket("example-bucket").build();
            // The region and environment only shape the defaults; the key pair and endpoint set
            // next send every call to the local MNS server.
            MnsProperties mns = PropertiesBuilder.buildMnsProperties("cn-hangzhou", DeployEnv.LOCAL, "1", "example");
            mns.setAccessKeyId("example-ak");
            mns.setAccessKeySecret("example-secret");
            mns.setEndpoint(mnsServer.endpoint());

            OssClient ossClient = new OssClient(oss);
            ossClient.simpleUploadObject("messages/hello.json", "{\"from\":\"example\",\"text\":\"hello\"}", "example");
            ossClient.close();

            GreetingHandler handler = new GreetingHandler(mns, oss);
            // The queue is created and fed through the client the handler holds, so both use the
            // same MnsProperties endpoint and queue name.
            MNSClient mnsClient = handler.getMnsClient();
            QueueMeta queue = new QueueMeta();
            queue.setQueueName(mns.getQueueName());
            mnsClient.createQueue(queue);
            // an OSS event notification arrives as the Base64 of its JSON, as Message(String) sends it
            mnsClient.getQueueRef(mns.getQueueName()).putMessage(new Message(
                    "{\"events\":[{\"oss\":{\"object\":{\"key\":\"messages/hello.json\"}}}]}"));

            System.out.println("handled: " + handler.handle());
            mnsClient.close();
        }
    }
}
