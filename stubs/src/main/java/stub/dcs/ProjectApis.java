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
        server.register("getRelatedProjects", request -> server.signedIn(request, user -> getRelatedProjects(server, request)));
        server.register("queryProject", request -> server.signedIn(request, user -> queryProject(server, request)));
        server.register("relateProject", request -> server.signedIn(request, user -> relateProject(server, request)));
        server.register("cancelRelate", request -> server.signedIn(request, user -> cancelRelate(server, request)));
    }

    /**
     * The asked projects as this data center's links see them; a project the data center holds no
     * link to comes back "remove". Needs a valid GitLab login.
     */
    private static JSONObject getRelatedProjects(DcsServer server, JSONObject request) {
        JSONArray answer = new JSONArray();
        for (JSONObject project : askedProjects(server, request)) {
            JSONObject link = server.link(project.get("id"), request.getString("dbUniqueId"));
            answer.add(relatedProject(project, link));
            MetaPushApis.finishBuilds(project);
        }
        return DcsServer.ok(answer);
    }

    /**
     * The projects of the request's developer code that the data center may link to: those it holds
     * no link to, or one that was refused or removed. Needs a valid GitLab login.
     */
    private static JSONObject queryProject(DcsServer server, JSONObject request) {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < server.list("projects").size(); i++) {
            JSONObject project = server.list("projects").getJSONObject(i);
            if (project.getString("isvCode") != null && project.getString("isvCode").equals(request.getString("isvCode"))
                    && !linked(server.link(project.get("id"), request.getString("dbUniqueId")))) {
                JSONObject candidate = new JSONObject();
                for (String key : new String[] {"id", "number", "name", "projectType", "creatorName", "isvCode", "createTime", "auditLink", "controlScope", "limitClouds"}) {
                    candidate.put(key, project.get(key));
                }
                answer.add(candidate);
            }
        }
        return DcsServer.ok(answer);
    }

    private static boolean linked(JSONObject link) {
        return link != null && ("related".equals(link.getString("linkStatus")) || "pending".equals(link.getString("linkStatus")));
    }

    /**
     * Links the data center to the project of its developer code: at once ("related") when the
     * project asks for no approval (auditLink false), else "pending" until the project admin
     * approves it on DCS. Answers the link.
     */
    private static JSONObject relateProject(DcsServer server, JSONObject request) {
        JSONObject project = server.project(request.get("projectId"));
        if (project == null) {
            return DcsServer.fail("404", "项目不存在。");
        }
        if (!String.valueOf(project.get("isvCode")).equals(request.getString("isvCode"))) {
            return DcsServer.fail("403", "项目的开发商标识与数据中心的开发商标识不一致。");
        }
        JSONObject link = server.link(project.get("id"), request.getString("dbUniqueId"));
        if (linked(link)) {
            return DcsServer.fail("409", "数据中心已申请关联该项目。");
        }
        if (link == null) {
            link = new JSONObject();
            link.put("id", server.list("links").size() + 1L);
            link.put("projectId", project.get("id"));
            link.put("dbUniqueId", request.getString("dbUniqueId"));
            server.list("links").add(link);
        }
        link.put("isvCodeBack", request.getString("isvCode"));
        link.put("linkStatus", Boolean.FALSE.equals(project.getBoolean("auditLink")) ? "related" : "pending");
        return DcsServer.ok(link);
    }

    /** Removes the data center's link to the project (its status becomes "remove"). */
    private static JSONObject cancelRelate(DcsServer server, JSONObject request) {
        JSONObject link = server.link(request.get("projectId"), request.getString("dbUniqueId"));
        if (!linked(link)) {
            return DcsServer.fail("404", "数据中心未关联该项目。");
        }
        link.put("linkStatus", "remove");
        return DcsServer.ok(link);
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
