/*
 * Stand-in for the service's console: the two inner lookups CloudServiceClient makes, a tenant's DataWorks
 * resource group and a user's agents, answered from console-data.json in the envelope
 * {"success", "data", "errMessage"}; see README, Stand-ins.
 */
package com.aliyun.migration.teleport.stubs;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

public class ConsoleServer implements AutoCloseable {
    private final HttpServer server;
    private final JSONObject data;

    private ConsoleServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public static ConsoleServer start() {
        try (InputStream in = ConsoleServer.class.getResourceAsStream("/console-data.json")) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            ConsoleServer console = new ConsoleServer(s, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            s.createContext("/api/bigdata/lhm/resource/inner/getDWResourceGroup", ex -> console.answer(ex, false));
            s.createContext("/api/bigdata/lhm/agent/inner/listAgent", ex -> console.answer(ex, true));
            s.start();
            return console;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange ex, boolean agents) throws IOException {
        JSONObject result = new JSONObject();
        try {
            if (!"inner".equals(ex.getRequestHeaders().getFirst("x-acs-caller-type"))) {
                throw new IllegalArgumentException("caller type is not inner");
            }
            // The client leaves the uid header out when the tenant or user it would carry is null.
            String uid = ex.getRequestHeaders().getFirst("x-acs-inner-caller-uid");
            result.put("data", agents ? agents(ex, uid) : resourceGroup(ex, uid));
            result.put("success", true);
        } catch (IllegalArgumentException e) {
            result.put("success", false);
            result.put("errMessage", e.getMessage());
        }
        byte[] body = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JSONArray agents(HttpExchange ex, String uid) throws IOException {
        JSONObject query = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = query == null ? null : query.getString("userId");
        if (uid == null || user == null || user.isEmpty()) {
            throw new IllegalArgumentException("userId is required");
        }
        JSONArray list = new JSONArray();
        for (JSONObject agent : data.getJSONArray("agents").toJavaList(JSONObject.class)) {
            if (user.equals(agent.getString("userId"))
                    && matches(query.getInteger("agentType"), agent.getInteger("agentType"))
                    && matches(query.getString("status"), agent.getString("status"))) {
                list.add(agent);
            }
        }
        return list;
    }

    private JSONObject resourceGroup(HttpExchange ex, String uid) {
        Map<String, String> params = HttpUtil.decodeParamMap(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        String tenant = params.get("tenantId");
        if (uid == null || tenant == null || tenant.isEmpty()) {
            throw new IllegalArgumentException("tenantId is required");
        }
        for (JSONObject group : data.getJSONArray("resourceGroups").toJavaList(JSONObject.class)) {
            if (tenant.equals(group.getString("tenantId")) && Objects.equals(params.get("regionId"), group.getString("regionId"))) {
                return group;
            }
        }
        return null;
    }

    private static boolean matches(Object wanted, Object actual) {
        return wanted == null || wanted.equals(actual);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
