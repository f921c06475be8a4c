package stub.dcs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's build APIs: a project's default branch ("branchName"), the product
 * versions a code build may target ("productVersions" of the state), the builds started on a
 * project (PatchApis.startBuild), and its successful builds as patches.
 */
final class BuildApis {

    private BuildApis() {
    }

    static void register(DcsServer server) {
        server.register("modifyBranch", request -> PatchApis.member(server, request, project -> modifyBranch(server, project, request)));
        server.register("startBuild", request -> PatchApis.member(server, request,
            project -> PatchApis.startBuild(server, project, request, request.getString("buildContent"), "dcs")));
        server.register("getVersionList", request -> PatchApis.member(server, request, project -> DcsServer.ok(server.list("productVersions"))));
        server.register("queryPatch", request -> PatchApis.member(server, request, project -> DcsServer.ok(patches(project))));
    }

    /** The project's successful builds, newest first, as patches to push. */
    private static JSONArray patches(JSONObject project) {
        JSONObject successful = new JSONObject();
        successful.put("buildResult", PatchApis.DONE);
        JSONArray patches = new JSONArray();
        for (Object build : PatchApis.patchList(project, successful)) {
            JSONObject patch = (JSONObject) ((JSONObject) build).clone();
            patch.put("projectId", project.get("id"));
            patches.add(patch);
        }
        return patches;
    }

    /** Only the project admin (role "1") sets the branch the team works on. */
    private static JSONObject modifyBranch(DcsServer server, JSONObject project, JSONObject request) {
        if (!"1".equals(DcsServer.member(project, server.user(request)).getString("userRole"))) {
            return DcsServer.fail("403", "只有项目管理员可以切换分支。");
        }
        project.put("branchName", request.getString("branchName"));
        return DcsServer.ok(project.get("branchName"));
    }
}
