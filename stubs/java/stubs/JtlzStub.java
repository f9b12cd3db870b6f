/*
 * Stand-in for the JTLZ electronic-certificate issuing service, for runs and tests on this machine.
 * It keeps the issued certificates in memory, per item code:
 * POST /license_issue?item_code=X issues the certificate numbered data.data_fields.ZZHM, once;
 * POST /license_issue_fz?item_code=X abolishes the certificate data.id_code, so it can be issued
 * again. Replies have the JTLZ shape (ack_code, errors, sign, ..., data).
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

public class JtlzStub {
    private final Map<String, Set<String>> issued = new HashMap<>();

    public JtlzStub(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/license_issue", exchange -> answer(exchange, this::issue));
        server.createContext("/license_issue_fz", exchange -> answer(exchange, this::abolish));
        server.start();
    }

    private synchronized JSONObject issue(String itemCode, JSONObject data) {
        String number = Objects.requireNonNull(data.getJSONObject("data_fields").getString("ZZHM"));
        if (!issued.computeIfAbsent(itemCode, code -> new HashSet<>()).add(number)) {
            return failure("12401", "重复的电子证照：" + number);
        }
        return success(itemCode, number);
    }

    private synchronized JSONObject abolish(String itemCode, JSONObject data) {
        String number = data.getString("id_code");
        Set<String> numbers = issued.get(itemCode);
        if (numbers == null || !numbers.remove(number)) {
            return failure("12404", "电子证照不存在：" + number);
        }
        return success(itemCode, number);
    }

    private void answer(HttpExchange exchange, BiFunction<String, JSONObject, JSONObject> action) throws IOException {
        String itemCode = null;
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            if (pair.startsWith("item_code=")) {
                itemCode = pair.substring("item_code=".length());
            }
        }
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = action.apply(itemCode, JSON.parseObject(body).getJSONObject("data"));
        } catch (RuntimeException e) {
            reply = failure("12400", "请求内容无法解析");
        }
        byte[] bytes = JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject success(String itemCode, String number) {
        JSONObject certificate = new JSONObject(true);
        certificate.put("item_code", itemCode);
        certificate.put("license_code", number);
        return reply("SUCCESS", new JSONArray(), certificate);
    }

    private static JSONObject failure(String code, String message) {
        JSONObject error = new JSONObject(true);
        error.put("code", code);
        error.put("severity", "ERROR");
        error.put("message", message);
        error.put("innerCode", "");
        JSONArray errors = new JSONArray();
        errors.add(error);
        return reply("FAILURE", errors, null);
    }

    private static JSONObject reply(String ackCode, JSONArray errors, JSONObject data) {
        JSONObject reply = new JSONObject(true);
        reply.put("ack_code", ackCode);
        reply.put("errors", errors);
        reply.put("sign", null);
        reply.put("sign_method", null);
        reply.put("timestamp", System.currentTimeMillis());
        reply.put("correlation_id", null);
        reply.put("response_id", UUID.randomUUID().toString());
        reply.put("data", data);
        return reply;
    }
}
