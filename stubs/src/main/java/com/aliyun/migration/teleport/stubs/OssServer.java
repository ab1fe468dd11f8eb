/*
 * Stand-in for the OSS service, which can't be had here: an in-memory object store on a loopback port that
 * answers the requests aliyun-sdk-oss sends for OssClient's calls. For an endpoint of http://localhost:PORT the
 * SDK addresses objects as /bucket/key; any bucket is accepted and no signature is checked, so a presigned URL
 * serves its object. It speaks HTTP on a plain socket because com.sun.net.httpserver rewrites response header
 * names ("X-oss-meta-a"), and the SDK takes user metadata only from lower-case "x-oss-meta-" names.
 * See README, "Stand-ins".
 */
package com.aliyun.migration.teleport.stubs;

import com.aliyun.oss.common.utils.CRC64;
import com.aliyun.oss.common.utils.DateUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NodeList;

public class OssServer implements AutoCloseable {

    private static final String META = "x-oss-meta-";

    private static final class Obj {
        byte[] data = new byte[0];
        String type;
        Date modified = new Date();
        Map<String, String> meta = new TreeMap<>();
        Map<String, String> tags = new LinkedHashMap<>();
        Map<Integer, byte[]> parts = new TreeMap<>();
    }

    private record Resp(int status, Map<String, String> headers, byte[] body) {
    }

    private final ServerSocket socket;
    /** Objects by "bucket/key", in key order. */
    private final TreeMap<String, Obj> objects = new TreeMap<>();
    /** Multipart uploads by upload id: type, metadata and parts of the object to be. */
    private final Map<String, Obj> uploads = new HashMap<>();
    private final AtomicLong ids = new AtomicLong();

    private OssServer(ServerSocket socket) {
        this.socket = socket;
    }

    public static OssServer start() {
        try {
            OssServer server = new OssServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
            Thread t = new Thread(server::accept, "oss-stand-in");
            t.setDaemon(true);
            t.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String endpoint() {
        return "http://localhost:" + socket.getLocalPort();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request a connection: parse it, answer it, close. */
    private void serve(Socket s) {
        try (s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            String[] line = readLine(in).split(" ");
            Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String l = readLine(in); !l.isEmpty(); l = readLine(in)) {
                int i = l.indexOf(':');
                h.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
            }
            byte[] body = "chunked".equalsIgnoreCase(h.get("Transfer-Encoding")) ? chunked(in)
                    : in.readNBytes(Integer.parseInt(h.getOrDefault("Content-Length", "0")));
            String target = line[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target.substring(1) : target.substring(1, q);
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                for (String p : target.substring(q + 1).split("&")) {
                    int e = p.indexOf('=');
                    params.put(dec(e < 0 ? p : p.substring(0, e)), e < 0 ? "" : dec(p.substring(e + 1)));
                }
            }
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : dec(path.substring(slash + 1));
            Resp r;
            try {
                synchronized (this) {
                    r = handle(line[0], bucket, key, params, h, body);
                }
            } catch (Exception e) {
                r = error(500, "InternalError", e.toString());
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + " OSS\r\n");
            r.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            head.append("x-oss-request-id: ").append(String.format("%024X", ids.incrementAndGet()))
                    .append("\r\nContent-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(line[0])) {
                out.write(r.body);
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private Resp handle(String method, String bucket, String key, Map<String, String> p, Map<String, String> h,
                        byte[] body) throws Exception {
        String id = bucket + "/" + key;
        Obj o = objects.get(id);
        switch (method) {
            case "GET":
            case "HEAD":
                if (key.isEmpty()) {
                    return list(bucket, p);
                }
                if (o == null) {
                    return error(404, "NoSuchKey", "The specified key does not exist.");
                }
                if (p.containsKey("tagging")) {
                    StringBuilder x = new StringBuilder("<Tagging><TagSet>");
                    o.tags.forEach((k, v) -> x.append("<Tag><Key>").append(esc(k)).append("</Key><Value>")
                            .append(esc(v)).append("</Value></Tag>"));
                    return xml(200, x.append("</TagSet></Tagging>"));
                }
                Map<String, String> headers = stored(o.data);
                headers.put("Content-Type", o.type);
                headers.put("Last-Modified", DateUtil.formatRfc822Date(o.modified));
                headers.putAll(o.meta);
                // Any Range header is ignored and the whole object comes back with status 200,
                // whereas OSS answers a ranged GET with only the asked bytes and status 206.
                return new Resp(200, headers, o.data);
            case "PUT":
                if (p.containsKey("tagging")) {
                    if (o == null) {
                        return error(404, "NoSuchKey", "The specified key does not exist.");
                    }
                    List<String> keys = texts(body, "Key");
                    List<String> values = texts(body, "Value");
                    o.tags.clear();
                    for (int i = 0; i < keys.size(); i++) {
                        o.tags.put(keys.get(i), values.get(i));
                    }
                    return new Resp(200, Map.of(), new byte[0]);
                }
                if (p.containsKey("uploadId")) {
                    Obj upload = uploads.get(p.get("uploadId"));
                    if (upload == null) {
                        return error(404, "NoSuchUpload", "The specified upload does not exist.");
                    }
                    upload.parts.put(Integer.valueOf(p.get("partNumber")), body);
                    return new Resp(200, stored(body), new byte[0]);
                }
                // A PUT carrying x-oss-copy-source is stored as a new object from its own (empty)
                // body, whereas OSS copies the named source object.
                objects.put(id, received(h, body));
                return new Resp(200, stored(body), new byte[0]);
            case "POST":
                // Appending to any existing object is allowed here, whereas OSS refuses to append
                // to an object that was not created by an append (ObjectNotAppendable).
                if (p.containsKey("append")) {
                    long position = Long.parseLong(p.get("position"));
                    long length = o == null ? 0 : o.data.length;
                    if (position != length) {
                        return error(409, "PositionNotEqualToLength", "Position is not equal to file length");
                    }
                    Obj n = received(h, body);
                    if (o != null) {
                        n = o;
                        n.data = concat(List.of(o.data, body));
                        n.modified = new Date();
                    }
                    objects.put(id, n);
                    Map<String, String> appended = stored(n.data);
                    appended.put("x-oss-next-append-position", String.valueOf(n.data.length));
                    return new Resp(200, appended, new byte[0]);
                }
                if (p.containsKey("uploads")) {
                    String uploadId = String.format("%032X", ids.incrementAndGet());
                    uploads.put(uploadId, received(h, new byte[0]));
                    return xml(200, new StringBuilder("<InitiateMultipartUploadResult><Bucket>").append(bucket)
                            .append("</Bucket><Key>").append(esc(key)).append("</Key><UploadId>").append(uploadId)
                            .append("</UploadId></InitiateMultipartUploadResult>"));
                }
                if (p.containsKey("uploadId")) {
                    return complete(bucket, key, p.get("uploadId"), body);
                }
                if (p.containsKey("delete")) {
                    boolean url = "url".equals(p.getOrDefault("encoding-type", h.get("encoding-type")));
                    StringBuilder x = new StringBuilder("<DeleteResult>");
                    if (url) {
                        x.append("<EncodingType>url</EncodingType>");
                    }
                    for (String k : texts(body, "Key")) {
                        objects.remove(bucket + "/" + k);
                        x.append("<Deleted><Key>").append(url ? URLEncoder.encode(k, StandardCharsets.UTF_8) : esc(k))
                                .append("</Key></Deleted>");
                    }
                    if (texts(body, "Quiet").contains("true")) {
                        return new Resp(200, Map.of(), new byte[0]);
                    }
                    return xml(200, x.append("</DeleteResult>"));
                }
                break;
            case "DELETE":
                if (p.containsKey("uploadId")) {
                    return uploads.remove(p.get("uploadId")) == null
                            ? error(404, "NoSuchUpload", "The specified upload does not exist.")
                            : new Resp(204, Map.of(), new byte[0]);
                }
                objects.remove(id);
                return new Resp(204, Map.of(), new byte[0]);
            default:
        }
        return error(501, "NotImplemented", method + " is not supported here");
    }

    /** Joins the parts the body names, in part-number order, into the object. */
    private Resp complete(String bucket, String key, String uploadId, byte[] body) throws Exception {
        Obj upload = uploads.get(uploadId);
        if (upload == null) {
            return error(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        List<String> numbers = texts(body, "PartNumber");
        List<String> etags = texts(body, "ETag");
        Map<Integer, byte[]> chosen = new TreeMap<>();
        // The part list is sorted by number here whatever its order, whereas OSS refuses a
        // CompleteMultipartUpload whose parts are not listed in ascending order; no minimum part
        // size is checked either.
        for (int i = 0; i < numbers.size(); i++) {
            byte[] part = upload.parts.get(Integer.valueOf(numbers.get(i)));
            if (part == null || !stored(part).get("ETag").equals("\"" + etags.get(i).replace("\"", "") + "\"")) {
                return error(400, "InvalidPart", "One or more of the specified parts could not be found.");
            }
            chosen.put(Integer.valueOf(numbers.get(i)), part);
        }
        upload.data = concat(new ArrayList<>(chosen.values()));
        upload.parts.clear();
        upload.modified = new Date();
        uploads.remove(uploadId);
        objects.put(bucket + "/" + key, upload);
        // This ETag is the MD5 of the joined bytes, whereas OSS gives a multipart object an ETag
        // that is not the MD5 of its content.
        Map<String, String> headers = stored(upload.data);
        Resp r = xml(200, new StringBuilder("<CompleteMultipartUploadResult><Location>/").append(bucket).append('/')
                .append(esc(key)).append("</Location><Bucket>").append(bucket).append("</Bucket><Key>").append(esc(key))
                .append("</Key><ETag>").append(headers.get("ETag")).append("</ETag></CompleteMultipartUploadResult>"));
        r.headers.putAll(headers);
        return r;
    }

    /** ListObjects: keys under prefix after marker, in order, max-keys (default 100) a page. */
    private Resp list(String bucket, Map<String, String> p) {
        String prefix = p.getOrDefault("prefix", "");
        String marker = p.getOrDefault("marker", "");
        int max = Integer.parseInt(p.getOrDefault("max-keys", "100"));
        String b = bucket + "/";
        List<String> keys = objects.tailMap(b).keySet().stream().takeWhile(k -> k.startsWith(b))
                .map(k -> k.substring(b.length())).filter(k -> k.startsWith(prefix) && k.compareTo(marker) > 0)
                .limit(max + 1L).toList();
        boolean cut = keys.size() > max;
        keys = cut ? keys.subList(0, max) : keys;
        // The delimiter parameter is ignored and no CommonPrefixes are ever returned, whereas OSS
        // groups keys by delimiter; max-keys is not capped at 1000 as OSS caps it.
        StringBuilder x = new StringBuilder("<ListBucketResult><Name>").append(bucket).append("</Name><Prefix>")
                .append(esc(prefix)).append("</Prefix><Marker>").append(esc(marker)).append("</Marker><MaxKeys>")
                .append(max).append("</MaxKeys><Delimiter></Delimiter><IsTruncated>").append(cut).append("</IsTruncated>");
        if (cut) {
            x.append("<NextMarker>").append(esc(keys.get(max - 1))).append("</NextMarker>");
        }
        for (String k : keys) {
            Obj o = objects.get(b + k);
            x.append("<Contents><Key>").append(esc(k)).append("</Key><LastModified>")
                    .append(DateUtil.formatIso8601Date(o.modified)).append("</LastModified><ETag>")
                    .append(stored(o.data).get("ETag")).append("</ETag><Size>").append(o.data.length)
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>0</ID><DisplayName>0</DisplayName>")
                    .append("</Owner></Contents>");
        }
        return xml(200, x.append("</ListBucketResult>"));
    }

    /** A new object from a request's Content-Type and x-oss-meta- headers. */
    private static Obj received(Map<String, String> h, byte[] body) {
        Obj o = new Obj();
        o.data = body;
        o.type = h.getOrDefault("Content-Type", "application/octet-stream");
        h.forEach((k, v) -> {
            if (k.toLowerCase().startsWith(META)) {
                o.meta.put(k.toLowerCase(), v);
            }
        });
        return o;
    }

    /** The ETag (upper-case MD5) and CRC-64/ECMA headers OSS gives for stored bytes. */
    private static Map<String, String> stored(byte[] data) {
        CRC64 crc = new CRC64();
        crc.update(data, data.length);
        Map<String, String> headers = new LinkedHashMap<>();
        try {
            headers.put("ETag", "\"" + HexFormat.of().withUpperCase()
                    .formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        headers.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc.getValue()));
        return headers;
    }

    private static Resp xml(int status, StringBuilder x) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/xml");
        return new Resp(status, headers, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + x)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static Resp error(int status, String code, String message) {
        return xml(status, new StringBuilder("<Error><Code>").append(code).append("</Code><Message>")
                .append(esc(message)).append("</Message><HostId>localhost</HostId></Error>"));
    }

    private static List<String> texts(byte[] xml, String tag) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getElementsByTagName(tag);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    private static byte[] concat(List<byte[]> pieces) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pieces.forEach(out::writeBytes);
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
            body.write(in.readNBytes(n));
        }
        while (!readLine(in).isEmpty()) {
            // trailer lines
        }
        return body.toByteArray();
    }
}
