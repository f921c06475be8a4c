/*
 * Gives the project page tests a seed of platform and server data, written as lenient fastjson
 * text, and the steps to run them. seed() parses a fresh copy, and a test may edit it, often
 * through project(). start() then builds a Runner on it and can cache a GitLab login, and page()
 * opens the project form on that runner. Because every seed() call parses the text anew, one
 * test's edits never reach another test's seed.
 */
package kd.dcs.dcsplat.formplugin.project;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

/**
 * The small seed of the project tests: linked project 101 (custom, public, scope "part" on cloud
 * crm, default branch dev, repository with main and dev, dev its admin, builds 11 with an approved
 * report and 12 without, one ladder environment, report needed), linked project 102 (private,
 * dev a plain member, build 21), and candidates 103 (part, scm, linked at once) and 104 (scope
 * "all", needs approval).
 */
final class ProjectSeed {

    private static final String SEED = "{context:{userId:7,userName:'dev',tenantCode:'t1',accountId:'acc1'},"
        + "accounts:[{accountId:'acc1',accountNumber:'DC1',accountName:'dc one',tenantCode:'t1'}],isv:'isv1',"
        + "appCache:{dcs:{linkProjectUrl:'http://guide'}},sysParams:{urlPrefix:'http://dcs'},"
        + "entities:{dcsplat_linkproject:[{id:1,project:'101'},{id:2,project:'102'}]},codeRules:{dcsplat_linkproject:{prefix:'LP',length:3}},"
        + "sql:['CREATE TABLE T_BOTP_ConvertRule (FId VARCHAR(36), FNumber VARCHAR(100), FVersion BIGINT, FBizAppId VARCHAR(36), FISV VARCHAR(40),"
        + " FModifierId BIGINT, FModifyTime TIMESTAMP)'],"
        + "dcs:{gitlabAccounts:[{user:'dev@x.com',pwd:'pw'}],productVersions:['V2','V1'],"
        + "links:[{id:1,projectId:101,dbUniqueId:'acc1',isvCodeBack:'isv1',linkStatus:'related'},"
        + "{id:2,projectId:102,dbUniqueId:'acc1',isvCodeBack:'isv1',linkStatus:'related'}],"
        + "projects:[{id:101,number:'P1',name:'one',projectType:'cus',deployModel:'public',isvCode:'isv1',controlScope:'part',"
        + "limitClouds:[{limitCloudNumber:'crm',limitCloudName:'CRM'}],branchName:'dev',lastBuildResult:'1',testReportRequired:true,"
        + "members:[{memberEMail:'dev@x.com',userRole:'1',userCheckStatus:'1'}],"
        + "repo:{branches:{main:[{message:'init',files:{'a.txt':'a'}}],dev:[{message:'work',files:{'b.txt':'b'}}]}},"
        + "builds:[{id:11,patchName:'p11',version:'V1',runResult:'1',createTime:1000,testReportId:5,testReportStatus:'C',source:'dcs'},"
        + "{id:12,patchName:'p12',version:'V2',runResult:'1',createTime:2000,source:'dcs'}],ladderEnvs:[{domain:'t.example',envType:'test'}]},"
        + "{id:102,number:'P2',name:'two',projectType:'cus',deployModel:'private',isvCode:'isv1',controlScope:'part',"
        + "limitClouds:[{limitCloudNumber:'erp',limitCloudName:'ERP'}],lastBuildResult:'2',"
        + "members:[{memberEMail:'dev@x.com',userRole:'0',userCheckStatus:'1'}],builds:[{id:21,runResult:'1',createTime:1000}]},"
        + "{id:103,number:'P3',name:'three',projectType:'cus',deployModel:'public',isvCode:'isv1',auditLink:false,controlScope:'part',"
        + "limitClouds:[{limitCloudNumber:'scm',limitCloudName:'SCM'}],members:[{memberEMail:'dev@x.com',userRole:'1',userCheckStatus:'1'}]},"
        + "{id:104,number:'P4',name:'four',projectType:'cus',deployModel:'public',isvCode:'isv1',controlScope:'all',members:[]}]}}";

    /**
     * Only static helpers; never instantiated.
     */
    private ProjectSeed() {
    }

    /**
     * Parses the text on each call, so every caller owns a separate tree it can change.
     */
    static JSONObject seed() {
        return JSON.parseObject(SEED);
    }

    /** A runner on the seed; with a user, that GitLab login is cached. */
    static Runner start(JSONObject seed, String user) throws Exception {
        Runner runner = new Runner(seed);
        // A null user caches nothing here, for tests of the page without a GitLab login.
        if (user != null) {
            GitLabLoginInfo login = new GitLabLoginInfo();
            login.setUser(user);
            login.setPwd("pw");
            AppCacheUtil.setGitLabLoginInfo(login);
        }
        return runner;
    }

    /** The project page opened by dev, logged in. */
    static FormView page(Runner runner) {
        // Opens the form with no parameters as the seed context's user; a GitLab login exists only
        // if start() was given a user.
        return runner.open("dcsplat_projectmgr", Map.of());
    }

    /** The server's state of a project. */
    static JSONObject project(JSONObject seed, int index) {
        // The index is the position in dcs.projects, not the id: 0 is 101, 1 is 102, 2 is 103, 3
        // is 104. The object returned is the one inside the given seed, so setting a field on it
        // changes that seed.
        return seed.getJSONObject("dcs").getJSONArray("projects").getJSONObject(index);
    }
}
