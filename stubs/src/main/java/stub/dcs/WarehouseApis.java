package stub.dcs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's repository manager APIs: the operation logs the data centers
 * send ("operationLogs": {user, dbUniqueId, method, requestParam, time}); the part builds of
 * files chosen from a project's repository, recorded in its "builds" (the shape of PatchApis) as
 * running (runResult and the project's lastBuildResult "3"), a build of code as well when asked
 * (buildContent "partMetadataAndCode", else "partMetadata"); and the items checked out in the
 * projects ("checkOuts" with checkStatus "1").
 */
final class WarehouseApis {

    private static final String RUNNING = "3";

    private WarehouseApis() {
    }

    static void register(DcsServer server) {
        server.register("sendLog", request -> sendLog(server, request));
        server.register("partBuild", request -> PatchApis.member(server, request, project -> partBuild(project, request)));
        server.register("getCheckOutListByProjectId", request -> checkOuts(server, request));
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
    private static JSONObject partBuild(JSONObject project, JSONObject request) {
        if (RUNNING.equals(project.getString("lastBuildResult"))) {
            return DcsServer.fail("409", "项目正在构建中，请等待构建完成。");
        }
        JSONArray builds = PatchApis.records(project, "builds");
        long id = builds.stream().mapToLong(build -> ((JSONObject) build).getLongValue("id")).max().orElse(0L) + 1;
        JSONObject build = new JSONObject();
        build.put("id", id);
        build.put("buildTaskNumber", String.format("B%04d", id));
        build.put("patchName", project.getString("number") + "_" + build.getString("buildTaskNumber"));
        build.put("buildContent", request.getBooleanValue("buildCode") ? "partMetadataAndCode" : "partMetadata");
        build.put("buildBranch", request.get("branch"));
        build.put("runResult", RUNNING);
        build.put("creator", request.get("userName"));
        build.put("createTime", System.currentTimeMillis());
        build.put("source", "dcsplat");
        build.put("metadataFileInfoList", request.get("metadataFileInfoList"));
        builds.add(build);
        project.put("lastBuildResult", RUNNING);
        return DcsServer.ok(build.get("buildTaskNumber"));
    }

    /** The items still checked out in the asked projects, each with its project's id. */
    private static JSONObject checkOuts(DcsServer server, JSONObject request) {
        if (server.user(request) == null) {
            return DcsServer.fail("401", "GitLab账号或密码错误。");
        }
        JSONArray answer = new JSONArray();
        JSONArray projectIds = request.getJSONArray("projectIds");
        for (int i = 0; projectIds != null && i < projectIds.size(); i++) {
            JSONObject project = server.project(projectIds.get(i));
            for (Object item : project == null ? new JSONArray() : PatchApis.records(project, "checkOuts")) {
                JSONObject checkOut = (JSONObject) item;
                if (BuildRecordApis.CHECKED_OUT.equals(checkOut.getString("checkStatus"))) {
                    JSONObject object = new JSONObject();
                    object.put("projectId", project.get("id"));
                    for (String key : new String[]{"number", "metaType", "cloudNumber", "appNumber"}) {
                        object.put(key, checkOut.get(key));
                    }
                    answer.add(object);
                }
            }
        }
        return DcsServer.ok(answer);
    }
}
