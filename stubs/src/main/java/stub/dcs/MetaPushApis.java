package stub.dcs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's metadata push APIs: the items checked out in the projects (each
 * project's "checkOuts", the list the check-out history shares: {number, checkStatus,
 * cloudNumber, appNumber, metaType, checkOutUserEmail, checkOutUserName, checkOutDate,
 * checkInUserEmail, checkInUserName, checkInDate, checkOutBranch, checkInBranch}, checked out while
 * its checkStatus is "1"); the platform's settings ("settings": {key: value}); the
 * pushes of metadata files to a project's repository, recorded in its "gitPushes" ({branch, user,
 * pushTime, metadataFileInfoList}); and part builds, recorded in its "builds" (the shape of
 * PatchApis) as running (runResult and the project's lastBuildResult "3"), which end done ("1")
 * once a query of the projects has reported them running.
 */
final class MetaPushApis {

    private MetaPushApis() {
    }

    static void register(DcsServer server) {
        server.register("getCheckOutListByProjectId", request -> server.signedIn(request, user -> checkOuts(server, request)));
        server.register("getCustomValue", request -> customValue(server, request));
        server.register("pushToGit", request -> PatchApis.member(server, request, project -> pushToGit(project, request)));
        server.register("partBuildVersion", request -> PatchApis.member(server, request, project -> PatchApis.startBuild(server, project, request, request.getString("buildContent"), "dcsplat")));
    }

    /** The items still checked out in the asked projects, each with its project's id. */
    private static JSONObject checkOuts(DcsServer server, JSONObject request) {
        JSONArray answer = new JSONArray();
        for (JSONObject project : ProjectApis.askedProjects(server, request)) {
            for (Object item : PatchApis.records(project, "checkOuts")) {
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

    private static JSONObject customValue(DcsServer server, JSONObject request) {
        JSONObject settings = server.getState().getJSONObject("settings");
        String key = request.getString("key");
        if (settings == null || !settings.containsKey(key)) {
            return DcsServer.fail("404", "未找到配置：" + key);
        }
        return DcsServer.ok(settings.getString(key));
    }

    private static JSONObject pushToGit(JSONObject project, JSONObject request) {
        JSONObject push = new JSONObject();
        push.put("branch", request.get("branch"));
        push.put("user", request.get("gitAccount"));
        push.put("pushTime", System.currentTimeMillis());
        push.put("metadataFileInfoList", request.get("metadataFileInfoList"));
        PatchApis.records(project, "gitPushes").add(push);
        return DcsServer.ok(PatchApis.records(project, "gitPushes").size());
    }


    /** Ends the project's running builds as done, after a query has reported them running. */
    static void finishBuilds(JSONObject project) {
        if (!PatchApis.RUNNING.equals(project.getString("lastBuildResult"))) {
            return;
        }
        for (Object build : PatchApis.records(project, "builds")) {
            if (PatchApis.RUNNING.equals(((JSONObject) build).getString("runResult"))) {
                ((JSONObject) build).put("runResult", PatchApis.DONE);
            }
        }
        project.put("lastBuildResult", PatchApis.DONE);
        project.put("lastBuildTime", System.currentTimeMillis());
    }
}
