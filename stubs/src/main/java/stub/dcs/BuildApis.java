package stub.dcs;

import java.util.Comparator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's build APIs: a project's default branch ("branchName"), the product
 * versions a code build may target ("productVersions" of the state), the builds started on a
 * project (PatchApis.startBuild), and its successful builds as patches.
 */
final class BuildApis {

    private static final String DONE = "1";

    private BuildApis() {
    }

    static void register(DcsServer server) {
        server.register("modifyBranch", request -> PatchApis.member(server, request, project -> modifyBranch(server, project, request)));
        server.register("startBuild", request -> PatchApis.member(server, request, project -> PatchApis.startBuild(server, project, request, request.getString("buildContent"), "dcs")));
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
