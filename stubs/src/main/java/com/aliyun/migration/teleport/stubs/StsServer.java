/*
 * Stand-in for STS: AssumeRole as the tea client com.aliyun.sts20150401.Client sends it, and
 * AssumeRoleWithServiceIdentity as aliyun-java-sdk-core's DefaultAcsClient sends it (RPC, JSON), over HTTPS with
 * the self-signed localhost certificate in localhost.p12, which the test JVM takes as its trust store (pom.xml).
 * A known role (sts-roles.json) gets a fresh session credential; signatures are not checked; see README, Stand-ins.
 */
package com.aliyun.migration.teleport.stubs;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.migration.teleport.cloud.utils.IdGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StsServer implements AutoCloseable {
    /** Password of localhost.p12, as key store here and as trust store of the test JVM. */
    public static final String KEYSTORE_PASSWORD = "stand-in";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private final HttpsServer server;
    private final Set<String> roles;

    private StsServer(HttpsServer server, Set<String> roles) {
        this.server = server;
        this.roles = roles;
    }

    public static StsServer start() {
        try (InputStream keys = StsServer.class.getResourceAsStream("/localhost.p12");
             InputStream data = StsServer.class.getResourceAsStream("/sts-roles.json")) {
            char[] password = KEYSTORE_PASSWORD.toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(keys, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            StsServer sts = new StsServer(s, new HashSet<>(JSON.parseArray(new String(data.readAllBytes(), StandardCharsets.UTF_8), String.class)));
            s.createContext("/", sts::answer);
            s.start();
            return sts;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** host:port, as StsProperties.stsEndpoint takes it. */
    public String endpoint() {
        return "localhost:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange ex) throws IOException {
        // Both clients put the parameters in the query; a form body is read as well.
        Map<String, String> params = new HashMap<>(HttpUtil.decodeParamMap(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
        params.putAll(HttpUtil.decodeParamMap(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        String action = params.get("Action");
        String arn = params.get("RoleArn");
        JSONObject body = new JSONObject();
        body.put("RequestId", UUID.randomUUID().toString().toUpperCase());
        int status = 200;
        if (!"AssumeRole".equals(action) && !"AssumeRoleWithServiceIdentity".equals(action)) {
            status = 404;
            body.put("Code", "InvalidAction.NotFound");
            body.put("Message", "Specified api is not found, please check your url and method.");
        } else if (!roles.contains(arn)) {
            status = 404;
            body.put("Code", "EntityNotExist.Role");
            body.put("Message", "The role not exists: " + arn + ".");
        } else {
            // DurationSeconds is taken without a range check and RoleSessionName is not required,
            // whereas STS rejects a duration below 900 seconds or above the role's maximum and
            // requires a session name.
            long seconds = Long.parseLong(params.getOrDefault("DurationSeconds", "3600"));
            JSONObject credentials = new JSONObject();
            credentials.put("AccessKeyId", "STS." + IdGenerator.generateUUID());
            credentials.put("AccessKeySecret", IdGenerator.generateUUID());
            credentials.put("SecurityToken", IdGenerator.generateUUID() + IdGenerator.generateUUID());
            credentials.put("Expiration", ISO.format(Instant.now().plusSeconds(seconds)));
            body.put("Credentials", credentials);
        }
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }


    @Override
    public void close() {
        server.stop(0);
    }
}
