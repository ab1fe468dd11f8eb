/*
 * Pulls OSS event notifications from an MNS queue and turns each one into a typed message read
 * from the OSS object that the event names. The constructor builds a single MNS client from either
 * an akless role ARN or an access key pair. Each handle call pops a batch and base64-decodes and
 * parses each body. It then passes the body to parseContext, which reads the referenced object
 * through a short-lived OssClient and deserializes it into messageClazz. For each parsed message,
 * handle calls preAccept and then accept, which are declared outside this class.
 */
package com.aliyun.migration.teleport.cloud.oss;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.akless.credprovider.plugin.common.error.CredProviderException;
import com.aliyun.akless.credprovider.plugin.core.AklessCredProviderFactory;
import com.aliyun.migration.teleport.cloud.client.MessageHandler;
import com.aliyun.migration.teleport.cloud.entity.MnsProperties;
import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.common.ServiceException;
import com.aliyun.mns.model.Message;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description Handler for new message in an OSS Event.
 */
public abstract class OssEventMessageHandler<T> implements MessageHandler<T> {

    private static final Logger log = LoggerFactory.getLogger(OssEventMessageHandler.class);

    /**
     * At most this many messages are popped from the queue in one handle call.
     */
    public static final int BATCH_SIZE = 15;

    protected MNSClient mnsClient;
    protected MnsProperties mnsProperties;
    protected SinkProperties ossProperties;
    protected Class<T> messageClazz;

    public OssEventMessageHandler(MnsProperties mnsProperties, SinkProperties ossProperties, Class<T> messageClazz) {
        this.mnsProperties = mnsProperties;
        this.ossProperties = ossProperties;
        try {
            CloudAccount account = null;
            // A non-blank role ARN takes precedence; the access key pair is used only when the ARN
            // is blank. A credential-provider failure is rethrown as MNS_ERROR.
            if (StringUtils.isNotBlank(mnsProperties.getAklessRamRoleArn())) {
                account = new CloudAccount(mnsProperties.getEndpoint(),
                        AklessCredProviderFactory.getCredentialsProvider(mnsProperties.getAklessRamRoleArn()));
            } else {
                account = new CloudAccount(mnsProperties.getAccessKeyId(),
                        mnsProperties.getAccessKeySecret(),
                        mnsProperties.getEndpoint());
            }
            mnsClient = account.getMNSClient();
        } catch (CredProviderException e) {
            throw new TeleportException(TeleportStatusCode.MNS_ERROR, e);
        }
        this.messageClazz = messageClazz;
    }

    @Override
    public int handle() {
        // The queue reference is resolved again on each handle call from the configured queue
        // name.
        CloudQueue queue = mnsClient.getQueueRef(mnsProperties.getQueueName());
        try {
            List<Message> messages = queue.batchPopMessage(BATCH_SIZE);
            // A null batch means nothing was popped, and it is reported as zero handled.
            if (messages == null) {
                return 0;
            }

            for (Message message : messages) {
                if (message == null) {
                    continue;
                }
                String originalMessageBody = message.getOriginalMessageBody();
                // The queue body is base64 text wrapping JSON. The decoded bytes are turned into a
                // string with the platform default charset.
                String realMessageBody = new String(Base64.getDecoder().decode(originalMessageBody));
                JSONObject object = JSONObject.parseObject(realMessageBody);
                T callbackMessage = parseContext(object, messageClazz);
                // An unusable event deletes only this message and returns -1 at once, leaving the
                // remaining messages of the batch unprocessed and undeleted.
                if (callbackMessage == null) {
                    queue.deleteMessage(message.getReceiptHandle());
                    return -1;
                }

                // The message is deleted before accept runs, so an exception from accept does not
                // put it back. When preAccept is false, the message is not deleted and stays in
                // the queue.
                if (preAccept()) {
                    log.info("[MNS] accept message:{}", callbackMessage);
                    queue.deleteMessage(message.getReceiptHandle());
                    accept(callbackMessage);
                }
            }
            // Counts every popped entry, including null entries and messages that preAccept
            // declined.
            return messages.size();

        } catch (Throwable e) {
            // Service errors are identified by their MNS error code; any other throwable falls
            // back to its message, which may be null.
            String code = e instanceof ServiceException ? ((ServiceException) e).getErrorCode() : e.getMessage();
            // A missing queue or message is treated like an empty poll and returns 0. Every other
            // failure is wrapped as MNS_ERROR.
            if ((code != null && code.contains("QueueNotExist")) || (code != null && code.contains("MessageNotExist"))) {
                return 0;
            }
            throw new TeleportException(TeleportStatusCode.MNS_ERROR, e);
        }
    }

    /**
     * Only the first event is read, via the path events[0].oss.object.key. If an intermediate
     * field is missing, a NullPointerException escapes instead of a null return, and handle then
     * wraps it as MNS_ERROR.
     */
    protected T parseContext(JSONObject object, Class<T> msgClazz) {
        if (object == null) {
            log.warn("[MNS] message is null");
            return null;
        }
        JSONArray events = object.getJSONArray("events");
        if (events == null || events.isEmpty()) {
            log.warn("[MNS] events is empty");
            return null;
        }

        // A new OssClient is created for each message and closed in the finally block, even when
        // the read fails.
        OssClient ossClient = new OssClient(ossProperties);
        try {
            JSONObject event = events.getJSONObject(0);
            JSONObject ossEvent = event.getJSONObject("oss");
            JSONObject obj = ossEvent.getJSONObject("object");
            String objName = obj.getString("key");
            String messageContent = ossClient.simpleReadText(objName, "inner user");
            // A blank object returns null, so handle deletes the message and stops with -1.
            if (StringUtils.isBlank(messageContent)) {
                log.warn("[MNS] oss file content is empty, bucket={}, obj={}", ossProperties.getBucket(), objName);
                return null;
            }
            return JSONObject.parseObject(messageContent, msgClazz);
        } catch (IOException e) {
            throw new TeleportException(TeleportStatusCode.OSS_REQUEST_ERROR, e);
        } finally {
            ossClient.close();
        }
    }

    public MNSClient getMnsClient() {
        return mnsClient;
    }

    public MnsProperties getMnsProperties() {
        return mnsProperties;
    }

    public SinkProperties getOssProperties() {
        return ossProperties;
    }

    public Class<T> getMessageClazz() {
        return messageClazz;
    }

}
