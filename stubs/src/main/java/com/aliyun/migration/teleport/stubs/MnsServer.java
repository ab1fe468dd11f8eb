/*
 * Stand-in for the MNS (Message Service) queue service, which can't be had here: an in-memory HTTP
 * server answering the XML of the MNS API that aliyun-sdk-mns sends and parses (CreateQueue,
 * SendMessage, BatchReceiveMessage, DeleteMessage). Signatures are not checked. See README, "Stand-ins".
 */
package com.aliyun.migration.teleport.stubs;

import cn.hutool.http.HttpUtil;
import com.aliyun.migration.teleport.cloud.utils.IdGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Requests are served one at a time on the server's dispatcher thread, so the state needs no locks.
 */
public class MnsServer implements AutoCloseable {

    private static final String NS = "http://mns.aliyuncs.com/doc/v1";
    private static final Pattern PATH = Pattern.compile("/queues/([^/]+)(/messages)?");

    private final HttpServer server;
    private final Map<String, Queue> queues = new HashMap<>();
    /** Every receipt handle ever handed out, to the message it was handed out for. */
    private final Map<String, Msg> handles = new HashMap<>();

    private record Queue(int visibilityTimeout, Map<String, Msg> messages) {
    }

    private static class Msg {
        final String id = IdGenerator.generateUUID();
        final String body;
        final long enqueueTime = System.currentTimeMillis();
        long firstDequeueTime;
        long visibleAt = enqueueTime;
        int dequeueCount;
        String handle;

        Msg(String body) {
            this.body = body;
        }
    }

    /** An MNS error answer: HTTP status, error code and message. */
    private static class MnsError extends Exception {
        final int status;
        final String code;

        MnsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private MnsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
    }

    public static MnsServer start() {
        try {
            MnsServer mns = new MnsServer();
            mns.server.start();
            return mns;
        } catch (IOException e) {
            throw new IllegalStateException("MNS stand-in failed to start", e);
        }
    }

    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String requestId = IdGenerator.generateUUID().substring(0, 24).toUpperCase();
        ex.getResponseHeaders().set("x-mns-request-id", requestId);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        int status = 200;
        String xml = null;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            Matcher path = PATH.matcher(ex.getRequestURI().getPath());
            if (!path.matches()) {
                throw new MnsError(404, "InvalidArgument", "The resource you requested is not supported.");
            }
            String name = path.group(1);
            String action = ex.getRequestMethod() + (path.group(2) == null ? "" : " messages");
            Queue queue = queues.get(name);
            if (queue == null && !"PUT".equals(action)) {
                throw new MnsError(404, "QueueNotExist", "The queue name you provided is not exist.");
            }
            Map<String, String> query = HttpUtil.decodeParamMap(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            switch (action) {
                case "PUT":
                    // Only VisibilityTimeout is read from the CreateQueue body; MNS queue
                    // attributes such as DelaySeconds, MaximumMessageSize and
                    // MessageRetentionPeriod are ignored, so messages here are never delayed by
                    // the queue and never expire.
                    String timeout = text(body, "VisibilityTimeout");
                    int visibilityTimeout = timeout == null ? 30 : Integer.parseInt(timeout); // 30 s: MNS default
                    // Creating a queue that already exists answers 204 and keeps its old
                    // visibility timeout even when the new attributes differ, where MNS answers
                    // 409 QueueAlreadyExist.
                    queues.putIfAbsent(name, new Queue(visibilityTimeout, new LinkedHashMap<>()));
                    ex.getResponseHeaders().set("Location", endpoint() + "/queues/" + name);
                    status = queue == null ? 201 : 204;
                    break;
                case "POST messages":
                    xml = send(queue, body);
                    status = 201;
                    break;
                case "GET messages":
                    // numOfMessages is not capped at 16 as MNS caps it, and waitseconds is
                    // ignored, so an empty queue answers MessageNotExist at once rather than long
                    // polling.
                    xml = receive(queue, Integer.parseInt(query.getOrDefault("numOfMessages", "16")));
                    break;
                case "DELETE messages":
                    delete(queue, query.get("ReceiptHandle"));
                    status = 204;
                    break;
                default:
                    throw new MnsError(405, "InvalidArgument", "The method is not supported.");
            }
        } catch (MnsError e) {
            status = e.status;
            xml = "<Error xmlns=\"" + NS + "\"><Code>" + e.code + "</Code><Message>" + esc(e.getMessage())
                    + "</Message><RequestId>" + requestId + "</RequestId><HostId>" + endpoint()
                    + "</HostId></Error>";
        }
        byte[] out = xml == null ? new byte[0]
                : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String send(Queue queue, byte[] body) throws MnsError {
        // Only MessageBody is read from SendMessage; DelaySeconds and Priority are ignored, so
        // each message is visible at once and is received with priority 8.
        String text = text(body, "MessageBody");
        Msg msg = new Msg(text == null ? "" : text);
        queue.messages().put(msg.id, msg);
        return "<Message xmlns=\"" + NS + "\"><MessageId>" + msg.id + "</MessageId><MessageBodyMD5>"
                + md5(msg.body) + "</MessageBodyMD5></Message>";
    }

    private String receive(Queue queue, int max) throws MnsError {
        long now = System.currentTimeMillis();
        List<Msg> popped = new ArrayList<>();
        for (Msg msg : queue.messages().values()) {
            if (popped.size() == max) {
                break;
            }
            if (msg.visibleAt <= now) {
                msg.visibleAt = now + queue.visibilityTimeout() * 1000L;
                msg.firstDequeueTime = msg.dequeueCount++ == 0 ? now : msg.firstDequeueTime;
                msg.handle = msg.id + "-" + IdGenerator.generateUUID();
                handles.put(msg.handle, msg);
                popped.add(msg);
            }
        }
        if (popped.isEmpty()) {
            throw new MnsError(404, "MessageNotExist", "Message not exist.");
        }
        StringBuilder xml = new StringBuilder("<Messages xmlns=\"" + NS + "\">");
        for (Msg m : popped) {
            xml.append("<Message><MessageId>").append(m.id).append("</MessageId><ReceiptHandle>").append(m.handle)
                    .append("</ReceiptHandle><MessageBodyMD5>").append(md5(m.body))
                    .append("</MessageBodyMD5><MessageBody>").append(esc(m.body))
                    .append("</MessageBody><EnqueueTime>").append(m.enqueueTime)
                    .append("</EnqueueTime><NextVisibleTime>").append(m.visibleAt)
                    .append("</NextVisibleTime><FirstDequeueTime>").append(m.firstDequeueTime)
                    .append("</FirstDequeueTime><DequeueCount>").append(m.dequeueCount)
                    .append("</DequeueCount><Priority>8</Priority></Message>");
        }
        return xml.append("</Messages>").toString();
    }

    /** A handle never handed out is malformed; one whose message was deleted or popped again is stale. */
    private void delete(Queue queue, String handle) throws MnsError {
        Msg msg = handle == null ? null : handles.get(handle);
        if (msg == null) {
            throw new MnsError(400, "ReceiptHandleError", "The receipt handle you provide is not valid.");
        }
        if (queue.messages().get(msg.id) != msg || !handle.equals(msg.handle)
                || msg.visibleAt <= System.currentTimeMillis()) {
            throw new MnsError(404, "MessageNotExist", "Message not exist.");
        }
        queue.messages().remove(msg.id);
    }

    private static String text(byte[] xml, String tag) throws MnsError {
        if (xml.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            NodeList nodes = doc.getElementsByTagName(tag);
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
        } catch (Exception e) {
            throw new MnsError(400, "MalformedXML", "The XML you provided was not well-formed.");
        }
    }

    private static String md5(String body) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return HexFormat.of().withUpperCase().formatHex(md5.digest(body.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
