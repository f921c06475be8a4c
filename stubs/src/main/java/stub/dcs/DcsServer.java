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
 * State: "gitlabAccounts" [{user, pwd}]; "projects" [{id, number, name, projectType, deployModel,
 * creatorName, isvCode, createTime, auditLink, controlScope, limitClouds, branchName, warehouseUrl,
 * lastBuildResult, lastReportResult, lastBuildTime, linkPcsInfoList, members [{memberEMail,
 * memberName, userRole, userCheckStatus, testRptPermission}], ...}]; "links" [{id, projectId,
 * dbUniqueId, isvCodeBack, linkStatus}], a data center's link to a project ("related", "pending",
 * "refuse" or "remove"). The APIs of each area are registered by a class of their own.
 */
public class DcsServer implements AutoCloseable {

    private final JSONObject state;
    private final Map<String, Function<JSONObject, JSONObject>> apis = new HashMap<>();
    private final HttpServer server;

    public DcsServer(JSONObject state) throws IOException {
        this.state = state == null ? new JSONObject() : state;
        apis.put("checkGitLabAccount", this::checkGitLabAccount);
        ProjectApis.register(this);
        PatchApis.register(this);
        BuildApis.register(this);
        BuildRecordApis.register(this);
        TestReportApis.register(this);
        MetaPushApis.register(this);
        WarehouseApis.register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Answers the API with the handler. */
    public void register(String api, Function<JSONObject, JSONObject> handler) {
        apis.put(api, handler);
    }

    /** The server's state, which the calls change. */
    public JSONObject getState() {
        return state;
    }

    /** The list of the state under this key, created empty when missing. */
    public JSONArray list(String key) {
        JSONArray list = state.getJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            state.put(key, list);
        }
        return list;
    }

    /** The project with this id, or null. */
    public JSONObject project(Object projectId) {
        for (int i = 0; projectId != null && i < list("projects").size(); i++) {
            JSONObject project = list("projects").getJSONObject(i);
            if (String.valueOf(projectId).equals(project.getString("id"))) {
                return project;
            }
        }
        return null;
    }

    /** The GitLab user the request signs in as, when its account and password are right; else null. */
    public String user(JSONObject request) {
        String user = request.getString("gitAccount");
        for (int i = 0; user != null && i < list("gitlabAccounts").size(); i++) {
            JSONObject account = list("gitlabAccounts").getJSONObject(i);
            if (account.getString("user").equalsIgnoreCase(user) && account.getString("pwd").equals(request.getString("gitPassword"))) {
                return account.getString("user");
            }
        }
        return null;
    }

    /** Answers for the request when its GitLab login is right (with its user), else refuses it (401). */
    public JSONObject signedIn(JSONObject request, Function<String, JSONObject> answer) {
        String user = user(request);
        return user == null ? fail("401", "GitLab账号或密码错误。") : answer.apply(user);
    }

    /** The member of the project with this e-mail (any case), or null. */
    public static JSONObject member(JSONObject project, String email) {
        JSONArray members = project.getJSONArray("members");
        for (int i = 0; email != null && members != null && i < members.size(); i++) {
            if (email.equalsIgnoreCase(members.getJSONObject(i).getString("memberEMail"))) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    /** Whether the user is a member of the project whose membership is confirmed ("1"). */
    public static boolean isActiveMember(JSONObject project, String email) {
        JSONObject member = member(project, email);
        return member != null && "1".equals(member.getString("userCheckStatus"));
    }

    /** The data center's link to the project, or null. */
    public JSONObject link(Object projectId, String dbUniqueId) {
        for (int i = 0; i < list("links").size(); i++) {
            JSONObject link = list("links").getJSONObject(i);
            if (String.valueOf(projectId).equals(link.getString("projectId")) && String.valueOf(dbUniqueId).equals(link.getString("dbUniqueId"))) {
                return link;
            }
        }
        return null;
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

    public static JSONObject ok(Object data) {
        JSONObject answer = new JSONObject();
        answer.put("status", true);
        answer.put("errorCode", "0");
        answer.put("message", "success");
        answer.put("data", JSON.toJSONString(data));
        return answer;
    }

    public static JSONObject fail(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", false);
        answer.put("errorCode", code);
        answer.put("message", message);
        return answer;
    }

    /** A GitLab account with this e-mail (any case) and this password; answers its user. */
    private JSONObject checkGitLabAccount(JSONObject request) {
        return signedIn(request, DcsServer::ok);
    }
}
