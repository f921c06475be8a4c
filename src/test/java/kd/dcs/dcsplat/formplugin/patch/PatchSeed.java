/*
 * Builds the server world of the patch tests and small helpers over it. seed() fills the SEED
 * pattern with clock-relative values, so the build-time ranges hold whenever the tests run. start
 * makes a Runner on a given seed and logs a user in. project, column and last read state back.
 * report opens a build's review report and returns the inner form.
 */
package kd.dcs.dcsplat.formplugin.patch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

/**
 * The small seed of the patch tests: project 1 (custom, public, bound to a private cloud, report
 * needed; builds 11 now with approved report 100 and a package, 12 forty days ago without report,
 * 13 from the trading platform two hundred days ago, 14 failed), project 2 (custom, public, linked
 * to PCS projects 91 and 92; build 21) and project 3 (private; build 31, two exception rechecks).
 */
final class PatchSeed {

    /**
     * Milliseconds in a day: 24 * 3600 * 1000 = 86,400,000.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * A format pattern. %1$s is the text of one day ago; %2$d is now, %3$d forty days back and
     * %4$d two hundred days back, in epoch milliseconds. Any literal percent sign added here must
     * be written %%. P4's requirement keeps a fixed old time instead of %1$s.
     */
    private static final String SEED = "{context:{userId:7,tenantCode:'t1',accountId:'a1'},"
        + "accounts:[{accountId:'a1',accountNumber:'DC1',accountName:'dc',tenantCode:'t1'}],sysParams:{dbUniqueId:'u1'},"
        + "entities:{dcsplat_linkproject:[{id:1,project:1},{id:2,project:2},{id:3,project:3}]},"
        + "dcs:{gitlabAccounts:[{user:'dev@x.com',pwd:'p'},{user:'lead@x.com',pwd:'p'}],"
        + "links:[{projectId:1,dbUniqueId:'u1',linkStatus:'related'},{projectId:2,dbUniqueId:'u1',linkStatus:'related'},"
        + "{projectId:3,dbUniqueId:'u1',linkStatus:'related'}],"
        + "testReportConfig:{tips:'read\\\\nfirst',unlockContact:'call qa',featureEnabled:true,abnormalLockThreshold:2},"
        + "pcsRequirements:[{pcsProjectId:91,number:'P1',name:'pcs one',kdedStatus:'6',creator:'w',createtime:'%1$s'},"
        + "{pcsProjectId:92,number:'P2',name:'pcs two',kdedStatus:'7',creator:'l',createtime:'%1$s'},"
        + "{pcsProjectId:91,number:'P3',name:'pcs three',kdedStatus:'3',creator:'w',createtime:'%1$s'},"
        + "{pcsProjectId:91,number:'P4',name:'pcs old',kdedStatus:'6',creator:'w',createtime:'2000-01-01 00:00:00'}],"
        + "projects:[{id:1,number:'P-1',name:'one',projectType:'cus',deployModel:'public',privateLink:true,testReportRequired:true,"
        + "members:[{memberEMail:'dev@x.com',memberName:'Dev',userCheckStatus:'1',testRptPermission:'0'},"
        + "{memberEMail:'lead@x.com',memberName:'Lead',userCheckStatus:'1',testRptPermission:'1'}],"
        + "ladderEnvs:[{domain:'https://t1',envType:'test'},{domain:'',envType:'dev'}],"
        + "builds:[{id:11,buildTaskNumber:'B11',version:'1.1',runResult:'1',createTime:%2$d,testReportId:100,testReportStatus:'C',"
        + "packageUrl:'https://pkg/11.zip'},{id:12,buildTaskNumber:'B12',version:'1.2',runResult:'1',createTime:%3$d},"
        + "{id:13,version:'1.3',runResult:'1',createTime:%4$d,source:'transPlat'},{id:14,runResult:'2',createTime:%2$d}],"
        + "testReports:[{id:100,number:'TR100',buildResultId:11,status:'C',remark:'r',createTime:1,"
        + "checkList:[{requirecode:'R1',requirename:'req one',requiretype:'require',addperson:'Dev',addtime:'2025-01-02 10:00:00',"
        + "requireremark:'',datasource:''}],checkPackageList:[{checkId:1,ispass:'true',source:'preset'},"
        + "{checkId:9,ispass:'false',source:'own',checkcontent:'own check'}],"
        + "modifyHistoryList:[{modifyperson:'Lead',modifydate:'2025-01-02 12:00:00.0',operationname:'audit'},"
        + "{modifyperson:'Dev',modifydate:'2025-01-02 11:00:00.0',operationname:'save'}]}],"
        + "reviews:[{id:801,billNo:'RC1',pushTime:5,status:'open',isAcknow:false,testReportId:100,testReportNumber:'TR100',buildResultId:11}]},"
        + "{id:2,number:'P-2',name:'two',projectType:'cus',deployModel:'public',"
        + "linkPcsInfoList:[{pcsProjectId:'91',pcsProjectName:'pcs a'},{pcsProjectId:'92',pcsProjectName:'pcs b'}],"
        + "members:[{memberEMail:'dev@x.com',memberName:'Dev',userCheckStatus:'1'}],"
        + "builds:[{id:21,runResult:'1',createTime:%2$d}]},"
        + "{id:3,number:'P-3',name:'three',projectType:'std',deployModel:'private',members:[{memberEMail:'dev@x.com',memberName:'Dev',userCheckStatus:'1'}],"
        + "builds:[{id:31,version:'3.1',runResult:'1',createTime:%2$d}],"
        + "reviews:[{id:901,pushTime:1,isAcknow:true,buildResultId:31},{id:902,pushTime:2,isAcknow:false,buildResultId:31}]}]}}";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private PatchSeed() {
    }

    static JSONObject seed() {
        // One reading of the clock feeds all four values, so build 11 and the requirement times
        // agree with each other.
        long now = System.currentTimeMillis();
        // Same pattern as the other text dates in SEED.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - DAY));
        return JSON.parseObject(String.format(SEED, yesterday, now, now - 40 * DAY, now - 200 * DAY));
    }

    /** A runner on the seed with the user logged in to GitLab. */
    static Runner start(JSONObject seed, String user) throws Exception {
        // The runner is created before the login is put into the app cache.
        Runner runner = new Runner(seed);
        login(user);
        return runner;
    }

    static void login(String user) {
        GitLabLoginInfo login = new GitLabLoginInfo();
        login.setUser(user);
        // The password every account of SEED uses.
        login.setPwd("p");
        AppCacheUtil.setGitLabLoginInfo(login);
    }

    /** The project of the server's state. */
    static JSONObject project(JSONObject seed, int index) {
        // By position in dcs.projects, not by id: index 0 is project 1 and index 1 is project 2.
        return seed.getJSONObject("dcs").getJSONArray("projects").getJSONObject(index);
    }

    /** The values of a field in the rows of an entry. */
    static List<Object> column(FormView view, String entry, String field) {
        List<Object> values = new ArrayList<>();
        // Raw values in row order, so ids compare as Long, as in List.of(11L, 12L).
        view.getModel().getEntryEntity(entry).forEach(row -> values.add(row.get(field)));
        return values;
    }

    /** The last line the user saw on the form. */
    static String last(FormView view) {
        // Throws when the form has recorded nothing.
        return view.getRecord().get(view.getRecord().size() - 1);
    }

    /** Opens the viewer of a build and gives the report form shown in its container. */
    static FormView report(Runner runner, long projectId, long buildId) {
        // The viewer opens with the project and build ids; focusing the report form inside it
        // makes current() return that inner form.
        runner.open("dcsplat_testreport_view", Map.of("projectId", projectId, "buildResultId", buildId));
        runner.focus("dcsplat_testreport");
        return runner.current();
    }
}
