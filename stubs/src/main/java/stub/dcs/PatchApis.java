package stub.dcs;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's patch APIs: the projects a data center links to, a project's builds
 * ("builds": {id, buildTaskNumber, patchName, version, buildContent, buildBranch, runResult ("1"
 * ok), scanStatus, reportStatus, reportResult, creator, createTime (ms), source, testReportId,
 * testReportStatus (kept by the report APIs), packageUrl (none: no package)}), the tenant
 * environments it is linked to ("ladderEnvs": {domain, createTime, envType}), and the pushes of its
 * builds, which are recorded as done ("publicPushes", "privatePushes").
 */
final class PatchApis {

    /** A build (its runResult, and the project's lastBuildResult) that runs. */
    static final String RUNNING = "3";

    /** A build that ended successfully. */
    static final String DONE = "1";

    private PatchApis() {
    }

    static void register(DcsServer server) {
        server.register("queryLadderRelation", request -> member(server, request, project -> DcsServer.ok(ladderEnvs(project))));
        server.register("pushLadder", request -> member(server, request, project -> pushLadder(server, project, request)));
        server.register("pushPrivateCloud", request -> member(server, request, project -> pushPrivateCloud(server, project, request)));
        server.register("getPrivateLink", request -> member(server, request, project -> DcsServer.ok(project.getBooleanValue("privateLink"))));
        server.register("testReportSwitch", request -> member(server, request, project -> DcsServer.ok(project.getBooleanValue("testReportRequired"))));
        server.register("getDbRelatedProjects", request -> server.signedIn(request, user -> getDbRelatedProjects(server, request)));
        server.register("getPatchList", request -> member(server, request, project -> DcsServer.ok(patchList(project, request))));
        server.register("getPatchUrl", request -> member(server, request, project -> patchUrl(project, request)));
    }

    /** The projects the request's data center links to ("related"), with their deploy model. */
    private static JSONObject getDbRelatedProjects(DcsServer server, JSONObject request) {
        JSONArray projects = new JSONArray();
        for (Object item : server.list("links")) {
            JSONObject link = (JSONObject) item;
            JSONObject project = server.project(link.get("projectId"));
            if (project != null && "related".equals(link.getString("linkStatus")) && String.valueOf(request.getString("dbUniqueId")).equals(link.getString("dbUniqueId"))) {
                JSONObject related = new JSONObject();
                related.put("projectId", project.get("id"));
                related.put("projectName", project.get("name"));
                related.put("deployModel", project.get("deployModel"));
                projects.add(related);
            }
        }
        return DcsServer.ok(projects);
    }

    /** The project's builds of the asked result created in [startTime, endTime) (a null bound: open), newest first. */
    static JSONArray patchList(JSONObject project, JSONObject request) {
        JSONArray patches = new JSONArray();
        Long start = request.getLong("startTime");
        Long end = request.getLong("endTime");
        for (Object item : records(project, "builds")) {
            JSONObject build = (JSONObject) item;
            long created = build.getLongValue("createTime");
            if ((request.getString("buildResult") == null || request.getString("buildResult").equals(build.getString("runResult")))
                && (start == null || created >= start) && (end == null || created < end)) {
                patches.add(build);
            }
        }
        patches.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("createTime"), ((JSONObject) a).getLongValue("createTime")));
        return patches;
    }

    /** The package address of the project's successful build; "" when it has no package. */
    private static JSONObject patchUrl(JSONObject project, JSONObject request) {
        JSONObject build = build(project, request.get("buildId"));
        if (build == null) {
            return DcsServer.fail("404", "制品不存在或未构建成功。");
        }
        return DcsServer.ok(build.getString("packageUrl") == null ? "" : build.getString("packageUrl"));
    }

    /** Answers for the request's project when its user is an active member of it. */
    static JSONObject member(DcsServer server, JSONObject request, java.util.function.Function<JSONObject, JSONObject> answer) {
        return server.signedIn(request, user -> {
            JSONObject project = server.project(request.get("projectId"));
            if (project == null) {
                return DcsServer.fail("404", "项目不存在。");
            }
            if (!DcsServer.isActiveMember(project, user)) {
                return DcsServer.fail("400", "当前GitLab账号未在该项目成员中。");
            }
            return answer.apply(project);
        });
    }

    private static JSONArray ladderEnvs(JSONObject project) {
        JSONArray envs = new JSONArray();
        JSONArray ladderEnvs = project.getJSONArray("ladderEnvs");
        for (int i = 0; ladderEnvs != null && i < ladderEnvs.size(); i++) {
            JSONObject env = (JSONObject) ladderEnvs.getJSONObject(i).clone();
            env.put("projectName", project.get("name"));
            env.put("projectNo", project.get("number"));
            envs.add(env);
        }
        return envs;
    }

    /** The project's successful build with this id, or null. */
    static JSONObject build(JSONObject project, Object buildId) {
        JSONArray builds = project.getJSONArray("builds");
        for (int i = 0; builds != null && i < builds.size(); i++) {
            JSONObject build = builds.getJSONObject(i);
            if (String.valueOf(buildId).equals(build.getString("id"))) {
                return DONE.equals(build.getString("runResult")) ? build : null;
            }
        }
        return null;
    }

    private static JSONObject pushLadder(DcsServer server, JSONObject project, JSONObject request) {
        JSONObject build = build(project, request.get("buildId"));
        if (build == null) {
            return DcsServer.fail("404", "制品不存在或未构建成功。");
        }
        JSONObject env = null;
        for (Object candidate : ladderEnvs(project)) {
            if (((JSONObject) candidate).getString("domain").equals(request.getString("pushDomain"))) {
                env = (JSONObject) candidate;
            }
        }
        if (env == null) {
            return DcsServer.fail("404", "项目未关联该租户环境。");
        }
        JSONObject push = push(server, project, build, request);
        push.put("tenant", env.get("tenant"));
        push.put("domain", env.get("domain"));
        push.put("deployStatus", "deployed");
        records(project, "publicPushes").add(push);
        return DcsServer.ok(version(build));
    }

    private static JSONObject pushPrivateCloud(DcsServer server, JSONObject project, JSONObject request) {
        if (!"private".equals(project.getString("deployModel")) && !project.getBooleanValue("privateLink")) {
            return DcsServer.fail("403", "项目未绑定私有云。");
        }
        JSONObject build = build(project, request.get("buildId"));
        if (build == null) {
            return DcsServer.fail("404", "制品不存在或未构建成功。");
        }
        records(project, "privatePushes").add(push(server, project, build, request));
        return DcsServer.ok(version(build));
    }

    private static JSONObject push(DcsServer server, JSONObject project, JSONObject build, JSONObject request) {
        JSONObject push = new JSONObject();
        push.put("id", records(project, "publicPushes").size() + records(project, "privatePushes").size() + 1L);
        push.put("buildId", build.get("id"));
        push.put("patchName", build.get("patchName"));
        push.put("version", build.get("version"));
        push.put("customerName", project.get("customerName"));
        push.put("pushStatus", "success");
        push.put("pushUser", request.getString("userName"));
        push.put("pushTime", System.currentTimeMillis());
        return push;
    }

    /**
     * Records a build of the project's branch as running (runResult and the project's
     * lastBuildResult "3"), refused while another runs; the product version it targets, or else
     * its start time, names the patch's version. The build machine is not here: a running build
     * ends done once a query of the projects has reported it running (MetaPushApis.finishBuilds).
     * Answers its task number.
     */
    static JSONObject startBuild(DcsServer server, JSONObject project, JSONObject request, String buildContent, String source) {
        if (RUNNING.equals(project.getString("lastBuildResult"))) {
            return DcsServer.fail("409", "项目正在构建中，请等待构建完成。");
        }
        long id = 1;
        for (Object other : server.list("projects")) {
            for (Object build : records((JSONObject) other, "builds")) {
                id = Math.max(id, ((JSONObject) build).getLongValue("id") + 1);
            }
        }
        JSONArray builds = records(project, "builds");
        long now = System.currentTimeMillis();
        String version = request.getString("buildVersion") != null ? request.getString("buildVersion") : new SimpleDateFormat("yyyyMMddHHmm").format(new Date(now));
        JSONObject build = new JSONObject();
        build.put("id", id);
        build.put("buildTaskNumber", project.getString("number") + "-" + (builds.size() + 1));
        build.put("patchName", project.getString("number") + "_" + version + "_" + id + ".zip");
        build.put("version", version);
        build.put("buildContent", buildContent);
        build.put("buildBranch", request.getString("branch"));
        build.put("runResult", RUNNING);
        build.put("creator", request.getString("userName"));
        build.put("createTime", now);
        build.put("source", source);
        build.put("metadataFileInfoList", request.get("metadataFileInfoList"));
        builds.add(build);
        project.put("lastBuildResult", RUNNING);
        project.put("lastBuildTime", now);
        return DcsServer.ok(build.get("buildTaskNumber"));
    }

    static JSONArray records(JSONObject project, String key) {
        JSONArray records = project.getJSONArray(key);
        if (records == null) {
            records = new JSONArray();
            project.put(key, records);
        }
        return records;
    }

    private static JSONObject version(JSONObject build) {
        JSONObject answer = new JSONObject();
        answer.put("version", build.get("version"));
        return answer;
    }
}
