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

    private WarehouseApis() {
    }

    static void register(DcsServer server) {
        server.register("sendLog", request -> server.signedIn(request, user -> sendLog(server, request, user)));
        server.register("partBuild", request -> PatchApis.member(server, request, project -> PatchApis.startBuild(server, project, request,
            request.getBooleanValue("buildCode") ? "partMetadataAndCode" : "partMetadata", "dcsplat")));
    }

    private static JSONObject sendLog(DcsServer server, JSONObject request, String user) {
        JSONObject log = new JSONObject();
        log.put("user", user);
        log.put("dbUniqueId", request.get("dbUniqueId"));
        log.put("method", request.get("method"));
        log.put("requestParam", request.get("requestParam"));
        log.put("time", System.currentTimeMillis());
        server.list("operationLogs").add(log);
        return DcsServer.ok(server.list("operationLogs").size());
    }
}
