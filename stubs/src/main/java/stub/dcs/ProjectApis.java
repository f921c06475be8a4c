package stub.dcs;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's project APIs: the projects a data center links to, as the seeded
 * state holds them and the calls change them.
 */
final class ProjectApis {

    private ProjectApis() {
    }

    static void register(DcsServer server) {
        server.register("getRelatedProjects", request -> getRelatedProjects(server, request));
    }

    /**
     * The asked projects as this data center's links see them; a project the data center holds no
     * link to comes back "remove". Needs a valid GitLab login.
     */
    private static JSONObject getRelatedProjects(DcsServer server, JSONObject request) {
        if (server.user(request) == null) {
            return DcsServer.fail("401", "GitLab账号或密码错误。");
        }
        JSONArray answer = new JSONArray();
        for (JSONObject project : askedProjects(server, request)) {
            JSONObject link = server.link(project.get("id"), request.getString("dbUniqueId"));
            answer.add(relatedProject(project, link));
            MetaPushApis.finishBuilds(project);
        }
        return DcsServer.ok(answer);
    }

    /** The projects of the request's "projectIds" that the state holds. */
    static List<JSONObject> askedProjects(DcsServer server, JSONObject request) {
        List<JSONObject> projects = new ArrayList<>();
        JSONArray projectIds = request.getJSONArray("projectIds");
        for (int i = 0; projectIds != null && i < projectIds.size(); i++) {
            if (server.project(projectIds.get(i)) != null) {
                projects.add(server.project(projectIds.get(i)));
            }
        }
        return projects;
    }

    /** A project with the data center's link to it, in the shape of RelatedProjectInfo. */
    static JSONObject relatedProject(JSONObject project, JSONObject link) {
        JSONObject info = new JSONObject();
        info.put("id", link == null ? null : link.get("id"));
        info.put("projectId", project.get("id"));
        info.put("projectNumber", project.get("number"));
        info.put("projectName", project.get("name"));
        info.put("linkStatus", link == null ? "remove" : link.get("linkStatus"));
        info.put("isvCodeBack", link == null ? null : link.get("isvCodeBack"));
        for (String key : new String[] {"projectType", "deployModel", "creatorName", "isvCode", "lastBuildResult", "lastReportResult",
            "lastBuildTime", "warehouseUrl", "controlScope", "limitClouds", "branchName", "linkPcsInfoList"}) {
            info.put(key, project.get(key));
        }
        JSONArray members = project.getJSONArray("members") == null ? new JSONArray() : project.getJSONArray("members");
        JSONArray emails = new JSONArray();
        members.forEach(member -> emails.add(((JSONObject) member).getString("memberEMail")));
        info.put("memberEmails", emails);
        info.put("memberInfoList", members);
        return info;
    }
}
