package stub.dcs;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's build APIs: a project's default branch ("branchName"), the product
 * versions a code build may target ("productVersions" of the state), the builds started on a
 * project, recorded in its "builds" (the shape of PatchApis) with their patch name and version as
 * running (runResult and the project's lastBuildResult "3"), and its successful builds as patches.
 * The build machine is not here: a running build ends done ("1") once a query of the projects has
 * reported it running (MetaPushApis.finishBuilds).
 */
final class BuildApis {

    private static final String RUNNING = "3";

    private static final String DONE = "1";

    private BuildApis() {
    }

    static void register(DcsServer server) {
        server.register("modifyBranch", request -> PatchApis.member(server, request, project -> modifyBranch(server, project, request)));
        server.register("startBuild", request -> PatchApis.member(server, request, project -> startBuild(server, project, request)));
        server.register("getVersionList", request -> PatchApis.member(server, request, project -> DcsServer.ok(server.list("productVersions"))));
        server.register("queryPatch", request -> PatchApis.member(server, request, project -> DcsServer.ok(patches(project))));
    }

    /** Only the project admin (role "1") sets the branch the team works on. */
    private static JSONObject modifyBranch(DcsServer server, JSONObject project, JSONObject request) {
        if (!"1".equals(DcsServer.member(project, server.user(request)).getString("userRole"))) {
            return DcsServer.fail("403", "只有项目管理员可以切换分支。");
        }
        project.put("branchName", request.getString("branchName"));
        return DcsServer.ok(project.get("branchName"));
    }

    /**
     * Starts a build of the branch (the product version it targets, or none, names the patch's
     * version, else the start time does). Answers its task number.
     */
    private static JSONObject startBuild(DcsServer server, JSONObject project, JSONObject request) {
        long id = 1;
        for (Object other : server.list("projects")) {
            for (Object build : PatchApis.records((JSONObject) other, "builds")) {
                id = Math.max(id, ((JSONObject) build).getLongValue("id") + 1);
            }
        }
        JSONArray builds = PatchApis.records(project, "builds");
        long now = System.currentTimeMillis();
        String version = request.getString("buildVersion") != null ? request.getString("buildVersion") : new SimpleDateFormat("yyyyMMddHHmm").format(new Date(now));
        JSONObject build = new JSONObject();
        build.put("id", id);
        build.put("buildTaskNumber", project.getString("number") + "-" + (builds.size() + 1));
        build.put("patchName", project.getString("number") + "_" + version + "_" + id + ".zip");
        build.put("version", version);
        build.put("buildContent", request.getString("buildContent"));
        build.put("buildBranch", request.getString("branch"));
        build.put("runResult", RUNNING);
        build.put("creator", request.getString("userName"));
        build.put("createTime", now);
        build.put("source", "dcs");
        builds.add(build);
        project.put("lastBuildResult", RUNNING);
        project.put("lastBuildTime", now);
        return DcsServer.ok(build.get("buildTaskNumber"));
    }

    /** The project's successful builds, newest first, as patches to push. */
    private static JSONArray patches(JSONObject project) {
        JSONArray patches = new JSONArray();
        for (Object item : PatchApis.records(project, "builds")) {
            JSONObject build = (JSONObject) item;
            if (DONE.equals(build.getString("runResult"))) {
                JSONObject patch = new JSONObject();
                for (String key : new String[] {"id", "patchName", "version", "createTime", "buildContent", "reportResult", "source", "scanStatus",
                    "testReportId", "testReportStatus"}) {
                    patch.put(key, build.get(key));
                }
                patch.put("projectId", project.get("id"));
                patches.add(patch);
            }
        }
        patches.sort(Comparator.comparingLong(patch -> -((JSONObject) patch).getLongValue("createTime")));
        return patches;
    }
}
