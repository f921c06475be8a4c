package stub.dcs;

import java.util.Comparator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's record APIs of a project, each for an active member of it: the
 * check-outs of its metadata ("checkOuts": {number, checkStatus ("1" checked out, "0" checked in),
 * cloudNumber, appNumber, metaType, checkOutUserEmail, checkOutUserName, checkOutDate (ms),
 * checkInUserEmail, checkInUserName, checkInDate, checkOutBranch, checkInBranch}) and the project
 * admin's forced check-in, which is recorded on the check-out; the log of its last build (the
 * newest of "builds", with its logNo, pipelineNumber, scanLog, reportLog, codeLogDetail and
 * buildErrorEntities); and the pushes of its builds that PatchApis records ("publicPushes",
 * "privatePushes").
 */
final class BuildRecordApis {

    static final String CHECKED_OUT = "1";

    static final String CHECKED_IN = "0";

    private BuildRecordApis() {
    }

    static void register(DcsServer server) {
        server.register("getCheckHistoryByProjectId", request -> PatchApis.member(server, request,
            project -> DcsServer.ok(PatchApis.records(project, "checkOuts"))));
        server.register("checkInForce", request -> PatchApis.member(server, request, project -> checkInForce(server, project, request)));
        server.register("getLastBuildLog", request -> PatchApis.member(server, request, BuildRecordApis::lastBuildLog));
        server.register("getPublicRecord", request -> PatchApis.member(server, request, project -> pushes(project, "publicPushes", request)));
        server.register("getPrivateRecord", request -> PatchApis.member(server, request, project -> pushes(project, "privatePushes", request)));
    }

    /** Checks the metadata in for whoever checked it out; only a project admin may. */
    private static JSONObject checkInForce(DcsServer server, JSONObject project, JSONObject request) {
        JSONObject admin = DcsServer.member(project, server.user(request));
        if (!"1".equals(admin.getString("userRole"))) {
            return DcsServer.fail("403", "当前用户无权签入。");
        }
        for (Object item : PatchApis.records(project, "checkOuts")) {
            JSONObject checkOut = (JSONObject) item;
            if (CHECKED_OUT.equals(checkOut.getString("checkStatus"))
                    && checkOut.getString("number").equals(request.getString("checkOutNumber"))
                    && checkOut.getString("appNumber").equals(request.getString("checkOutAppNumber"))
                    && checkOut.getString("cloudNumber").equals(request.getString("checkOutCloudNumber"))
                    && checkOut.getString("metaType").equals(request.getString("metadataType"))) {
                checkOut.put("checkStatus", CHECKED_IN);
                checkOut.put("checkInUserEmail", admin.get("memberEMail"));
                checkOut.put("checkInUserName", admin.get("memberName"));
                checkOut.put("checkInDate", System.currentTimeMillis());
                checkOut.put("checkInBranch", checkOut.get("checkOutBranch"));
                return DcsServer.ok(checkOut.get("number"));
            }
        }
        return DcsServer.fail("304", "元数据已经被签入。");
    }

    private static JSONObject lastBuildLog(JSONObject project) {
        JSONObject build = PatchApis.records(project, "builds").stream().map(JSONObject.class::cast)
            .max(Comparator.comparingLong(b -> b.getLongValue("createTime"))).orElse(null);
        if (build == null) {
            return DcsServer.fail("404", "项目还没有构建记录。");
        }
        JSONObject log = new JSONObject();
        log.put("buildTask", build.get("buildTaskNumber"));
        log.put("createTime", build.get("createTime"));
        log.put("runResult", build.get("runResult"));
        for (String key : new String[] {"logNo", "pipelineNumber", "scanLog", "reportLog", "codeLogDetail"}) {
            log.put(key, build.get(key));
        }
        log.put("buildErrorEntities", build.getJSONArray("buildErrorEntities") == null ? new JSONArray() : build.get("buildErrorEntities"));
        return DcsServer.ok(log);
    }

    /** The pushes pushed in [startTime, endTime) (null: open) with this pushStatus ("" all), newest first. */
    private static JSONObject pushes(JSONObject project, String key, JSONObject request) {
        Long start = request.getLong("startTime");
        Long end = request.getLong("endTime");
        String result = request.getString("pushResult");
        JSONArray answer = new JSONArray();
        for (Object item : PatchApis.records(project, key)) {
            JSONObject push = (JSONObject) item;
            long time = push.getLongValue("pushTime");
            if ((start == null || time >= start) && (end == null || time < end)
                    && (result == null || result.isEmpty() || result.equals(push.getString("pushStatus")))) {
                answer.add(push);
            }
        }
        answer.sort(Comparator.comparingLong(push -> -((JSONObject) push).getLongValue("pushTime")));
        return DcsServer.ok(answer);
    }
}
