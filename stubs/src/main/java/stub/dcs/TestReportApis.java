package stub.dcs;

import java.sql.Timestamp;
import java.util.Comparator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the DCS server's release review report APIs. A project holds its reports
 * ("testReports": {id, number, buildResultId, status ("" new, "A" saved, "B" submitted, "C"
 * approved, "E" rejected), remark, creator, createTime (ms), checkList, checkPackageList,
 * modifyHistoryList}) and the exception rechecks of its pushes ("reviews": {id, billNo, pushTime
 * (ms), status, rectificationOpinion, isAcknow, isAbnormalLock, testReportId, testReportNumber,
 * buildResultId}). The state's "testReportConfig" {tips, unlockContact, featureEnabled,
 * abnormalLockThreshold} holds the review settings, and "pcsRequirements" {pcsProjectId,
 * projectNumber, projectName, number, name, kdedStatus, kdedStatusName, creator, createtime
 * ("yyyy-MM-dd HH:mm:ss"), typeName, iteration, actualProgress} the requirements of the PCS
 * projects. A report's status is also kept on its build (testReportId, testReportStatus).
 */
final class TestReportApis {

    private static final String[] CHECK_FIELDS = {"requirecode", "requirename", "requiretype", "addperson", "addtime", "requireremark", "datasource"};

    private TestReportApis() {
    }

    static void register(DcsServer server) {
        server.register("getTestReport", request -> PatchApis.member(server, request,
            project -> DcsServer.ok(report(project, "buildResultId", request.get("buildResultId")))));
        server.register("saveReportById", request -> saveReport(server, request));
        server.register("changeTestReportStatus", request -> changeStatus(server, request));
        server.register("getLastRequireList", request -> PatchApis.member(server, request, project -> lastRequireList(project, request.getLong("reportId"))));
        server.register("getReportListByProjectId", request -> PatchApis.member(server, request, project -> reportList(project, request)));
        server.register("getProjectRequireList", request -> server.signedIn(request, user -> requireList(server, request)));
        server.register("getSystemConfig", request -> PatchApis.member(server, request, project -> DcsServer.ok(systemConfig(server))));
        server.register("getExceptionInfo", request -> PatchApis.member(server, request, project -> exceptionInfo(server, project)));
        server.register("acknowledge", request -> PatchApis.member(server, request, project -> acknowledge(project, request)));
        server.register("getAllReviewList", request -> PatchApis.member(server, request, project -> DcsServer.ok(reviews(project))));
    }

    /** The project's report whose field has this value, or null. */
    private static JSONObject report(JSONObject project, String field, Object value) {
        for (Object report : PatchApis.records(project, "testReports")) {
            if (String.valueOf(value).equals(((JSONObject) report).getString(field))) {
                return (JSONObject) report;
            }
        }
        return null;
    }

    /**
     * Saves the report of a successful build, created on its first save; it becomes "A". A
     * submitted or approved report is refused with 301.
     */
    private static JSONObject saveReport(DcsServer server, JSONObject request) {
        JSONObject input = request.getJSONObject("testReport");
        request.put("projectId", input.get("projectId"));
        return PatchApis.member(server, request, project -> {
            JSONObject build = PatchApis.build(project, input.get("buildResultId"));
            if (build == null) {
                return DcsServer.fail("404", "制品不存在或未构建成功。");
            }
            JSONObject report = report(project, "buildResultId", build.get("id"));
            if (report != null && ("B".equals(report.getString("status")) || "C".equals(report.getString("status")))) {
                return DcsServer.fail("301", "当前报告已经提交。");
            }
            if (report == null) {
                report = new JSONObject();
                long id = nextId(server);
                report.put("id", id);
                report.put("number", String.format("TR%05d", id));
                report.put("buildResultId", build.get("id"));
                report.put("creator", DcsServer.member(project, server.user(request)).get("memberName"));
                report.put("createTime", System.currentTimeMillis());
                report.put("modifyHistoryList", new JSONArray());
                PatchApis.records(project, "testReports").add(report);
            }
            JSONArray checkList = input.getJSONArray("checkList") == null ? new JSONArray() : input.getJSONArray("checkList");
            checkList.forEach(check -> {
                for (String field : CHECK_FIELDS) {
                    ((JSONObject) check).putIfAbsent(field, "");
                }
            });
            report.put("projectId", project.get("id"));
            report.put("checkList", checkList);
            report.put("checkPackageList", input.getJSONArray("checkPackageList"));
            report.put("remark", input.get("remark"));
            setStatus(project, report, "A", request.getJSONObject("modifyRecord"));
            return DcsServer.ok(report.get("id"));
        });
    }

    private static long nextId(DcsServer server) {
        long max = 0;
        for (Object project : server.list("projects")) {
            for (Object report : PatchApis.records((JSONObject) project, "testReports")) {
                max = Math.max(max, ((JSONObject) report).getLongValue("id"));
            }
        }
        return max + 1;
    }

    /**
     * Moves a report on for the project member named modifyperson: submit ("", A, E to B; 301 when
     * submitted already), unsubmit (B to A), audit (B to C) and notpass (B to E), the last three 302
     * unless submitted; audit and notpass need the member's report permission. Answers the new status.
     */
    private static JSONObject changeStatus(DcsServer server, JSONObject request) {
        for (Object item : server.list("projects")) {
            JSONObject report = report((JSONObject) item, "id", request.get("reportId"));
            if (report != null) {
                return changeStatus((JSONObject) item, report, request);
            }
        }
        return DcsServer.fail("404", "评审报告不存在，请先保存。");
    }

    private static JSONObject changeStatus(JSONObject project, JSONObject report, JSONObject request) {
        JSONObject member = null;
        for (Object item : project.getJSONArray("members")) {
            if (((JSONObject) item).getString("memberName").equals(request.getString("modifyperson"))
                && "1".equals(((JSONObject) item).getString("userCheckStatus"))) {
                member = (JSONObject) item;
            }
        }
        if (member == null) {
            return DcsServer.fail("400", "当前用户未在该项目成员中。");
        }
        String operation = request.getString("operationname");
        boolean submitted = "B".equals(report.getString("status"));
        if (("audit".equals(operation) || "notpass".equals(operation)) && !"1".equals(member.getString("testRptPermission"))) {
            return DcsServer.fail("403", "当前用户无权限操作。");
        }
        String status;
        switch (operation) {
            case "submit":
                if (submitted || "C".equals(report.getString("status"))) {
                    return DcsServer.fail("301", "当前报告已经提交。");
                }
                status = "B";
                break;
            case "unsubmit":
            case "audit":
            case "notpass":
                if (!submitted) {
                    return DcsServer.fail("302", "当前报告不处于提交状态。");
                }
                status = "unsubmit".equals(operation) ? "A" : "audit".equals(operation) ? "C" : "E";
                break;
            default:
                return DcsServer.fail("400", "不支持的操作：" + operation);
        }
        setStatus(project, report, status, request);
        return DcsServer.ok(status);
    }

    /** Sets the report's status, on its build too, and records the operation in its history. */
    private static void setStatus(JSONObject project, JSONObject report, String status, JSONObject operation) {
        report.put("status", status);
        JSONObject build = PatchApis.build(project, report.get("buildResultId"));
        build.put("testReportId", report.get("id"));
        build.put("testReportStatus", status);
        JSONObject record = new JSONObject();
        record.put("modifyperson", operation.get("modifyperson"));
        record.put("modifydate", stored(operation.getString("modifydate")));
        record.put("operationname", operation.get("operationname"));
        record.put("source", "product");
        record.put("desc", operation.get("desc"));
        report.getJSONArray("modifyHistoryList").add(record);
    }

    /** A time as the server's database gives it back: "yyyy-MM-dd HH:mm:ss.f". */
    private static String stored(String time) {
        return time == null ? new Timestamp(System.currentTimeMillis()).toString() : Timestamp.valueOf(time).toString();
    }

    /** The requirement list of the project's last report before this one (any, with none given); null when there is none. */
    private static JSONObject lastRequireList(JSONObject project, Long reportId) {
        JSONObject last = null;
        for (Object item : PatchApis.records(project, "testReports")) {
            JSONObject report = (JSONObject) item;
            long id = report.getLongValue("id");
            if ((reportId == null || id < reportId) && (last == null || id > last.getLongValue("id"))) {
                last = report;
            }
        }
        return DcsServer.ok(last == null ? null : last.get("checkList"));
    }

    /** The project's reports other than the build's own, newest first, with their builds. */
    private static JSONObject reportList(JSONObject project, JSONObject request) {
        JSONArray history = new JSONArray();
        for (Object item : PatchApis.records(project, "testReports")) {
            JSONObject report = (JSONObject) item;
            JSONObject build = PatchApis.build(project, report.get("buildResultId"));
            if (build != null && !report.getString("buildResultId").equals(request.getString("buildResultId"))) {
                JSONObject row = new JSONObject();
                row.put("buildtask", build.get("buildTaskNumber"));
                row.put("patchname", build.get("patchName"));
                row.put("version", build.get("version"));
                row.put("createtime", report.get("createTime"));
                row.put("testreportStatus", report.get("status"));
                row.put("testReportId", report.get("id"));
                row.put("buildResultId", report.get("buildResultId"));
                row.put("creator", report.get("creator"));
                history.add(row);
            }
        }
        history.sort(Comparator.comparingLong(row -> -((JSONObject) row).getLongValue("testReportId")));
        return DcsServer.ok(history);
    }

    /** The requirements of the asked PCS projects in the asked statuses, created between the two times. */
    private static JSONObject requireList(DcsServer server, JSONObject request) {
        JSONArray ids = request.getJSONArray("pcsProjectIds");
        JSONArray statuses = request.getJSONArray("statuses");
        JSONArray requirements = new JSONArray();
        for (Object item : server.list("pcsRequirements")) {
            JSONObject requirement = (JSONObject) item;
            String created = requirement.getString("createtime");
            if (ids.stream().anyMatch(id -> String.valueOf(id).equals(requirement.getString("pcsProjectId")))
                && statuses.contains(requirement.getString("kdedStatus"))
                && created.compareTo(request.getString("startTime")) >= 0 && created.compareTo(request.getString("endTime")) <= 0) {
                requirements.add(requirement);
            }
        }
        return DcsServer.ok(requirements);
    }

    private static JSONObject config(DcsServer server) {
        JSONObject config = server.getState().getJSONObject("testReportConfig");
        return config == null ? new JSONObject() : config;
    }

    private static JSONObject systemConfig(DcsServer server) {
        JSONObject answer = new JSONObject();
        answer.put("tips", config(server).get("tips"));
        answer.put("unlockContact", config(server).get("unlockContact"));
        return answer;
    }

    /**
     * The project's exception rechecks: their count, the lock threshold, whether the count has
     * reached it (which, with the feature on, locks new reports) and the records not acknowledged.
     */
    private static JSONObject exceptionInfo(DcsServer server, JSONObject project) {
        JSONArray reviews = reviews(project);
        int threshold = config(server).getIntValue("abnormalLockThreshold");
        JSONObject answer = new JSONObject();
        answer.put("exceptionCount", reviews.size());
        answer.put("abnormalLockThreshold", threshold);
        answer.put("abnormalLock", threshold > 0 && reviews.size() >= threshold);
        answer.put("featureEnabled", config(server).getBooleanValue("featureEnabled"));
        reviews.removeIf(review -> ((JSONObject) review).getBooleanValue("isAcknow"));
        answer.put("exceptionList", reviews);
        return DcsServer.ok(answer);
    }

    /** The project's exception rechecks, newest first. */
    private static JSONArray reviews(JSONObject project) {
        JSONArray reviews = new JSONArray();
        reviews.addAll(PatchApis.records(project, "reviews"));
        reviews.sort(Comparator.comparingLong(review -> -((JSONObject) review).getLongValue("pushTime")));
        return reviews;
    }

    /** Marks the project's recheck acknowledged by the user. */
    private static JSONObject acknowledge(JSONObject project, JSONObject request) {
        for (Object item : PatchApis.records(project, "reviews")) {
            JSONObject review = (JSONObject) item;
            if (review.getString("id").equals(request.getString("reviewId"))) {
                if (review.getBooleanValue("isAcknow")) {
                    return DcsServer.fail("400", "该记录已知晓。");
                }
                review.put("isAcknow", true);
                review.put("acknowledgeUser", request.get("gitAccount"));
                review.put("acknowledgeTime", System.currentTimeMillis());
                return DcsServer.ok(true);
            }
        }
        return DcsServer.fail("404", "复检记录不存在。");
    }
}
