package stub.dcs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the DCS server: HTTP on 127.0.0.1 and a free port. Each API is a POST of a JSON
 * request to /{api}; the answer is {status, errorCode, message, data}, with data as JSON text,
 * computed from the state that the seed's "dcs" section gives and the calls change. It also
 * stands for GitLab's sign-in: logins are checked against its seeded "gitlabAccounts".
 */
public class DcsServer implements AutoCloseable {

    private final JSONObject state;
    private final Map<String, Function<JSONObject, JSONObject>> apis = new HashMap<>();
    private final HttpServer server;

    public DcsServer(JSONObject state) throws IOException {
        this.state = state == null ? new JSONObject() : state;
        apis.put("checkGitLabAccount", this::checkGitLabAccount);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address the DCS client is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring(1);
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Function<JSONObject, JSONObject> handler = apis.get(api);
        JSONObject answer = handler == null ? fail("404", "no such api: " + api) : handler.apply(request);
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("status", true);
        answer.put("errorCode", "0");
        answer.put("message", "success");
        answer.put("data", JSON.toJSONString(data));
        return answer;
    }

    private static JSONObject fail(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", false);
        answer.put("errorCode", code);
        answer.put("message", message);
        return answer;
    }

    /** A GitLab account with this e-mail (any case) and this password; answers its user. */
    private JSONObject checkGitLabAccount(JSONObject request) {
        String user = request.getString("gitAccount");
        JSONArray accounts = state.getJSONArray("gitlabAccounts");
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("user").equalsIgnoreCase(user)
                    && account.getString("pwd").equals(request.getString("gitPassword"))) {
                return ok(account.getString("user"));
            }
        }
        return fail("401", "GitLab账号或密码错误。");
    }
}
