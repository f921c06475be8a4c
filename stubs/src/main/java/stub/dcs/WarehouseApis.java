package stub.dcs;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's repository manager APIs: the operation logs the data centers
 * send ("operationLogs": {user, dbUniqueId, method, requestParam, time}); the part builds of
 * files chosen from a project's repository, recorded in its "builds" (the shape of PatchApis) as
 * running (runResult and the project's lastBuildResult "3"), a build of code as well when asked
 * (buildContent "partMetadataAndCode", else "partMetadata").
 */
final class WarehouseApis {

    private static final String RUNNING = "3";

    private WarehouseApis() {
    }

    static void register(DcsServer server) {
        server.register("sendLog", request -> sendLog(server, request));
        server.register("partBuild", request -> PatchApis.member(server, request, project -> partBuild(server, project, request)));
    }

    private static JSONObject sendLog(DcsServer server, JSONObject request) {
        String user = server.user(request);
        if (user == null) {
            return DcsServer.fail("401", "GitLab账号或密码错误。");
        }
        JSONObject log = new JSONObject();
        log.put("user", user);
        log.put("dbUniqueId", request.get("dbUniqueId"));
        log.put("method", request.get("method"));
        log.put("requestParam", request.get("requestParam"));
        log.put("time", System.currentTimeMillis());
        server.list("operationLogs").add(log);
        return DcsServer.ok(server.list("operationLogs").size());
    }

    /** Starts a build of the chosen files; refused while the project builds. */
    private static JSONObject partBuild(DcsServer server, JSONObject project, JSONObject request) {
        if (RUNNING.equals(project.getString("lastBuildResult"))) {
            return DcsServer.fail("409", "项目正在构建中，请等待构建完成。");
        }
        return PatchApis.startBuild(server, project, request, request.getBooleanValue("buildCode") ? "partMetadataAndCode" : "partMetadata", "dcsplat");
    }
}
