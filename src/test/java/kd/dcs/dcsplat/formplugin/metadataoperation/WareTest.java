/*
 * Shared base of the warehouse-page tests. seed(int) builds a JSON world of data-center rows and a
 * GitLab-like repository attached to project P1. open(...) starts a Runner on that object and
 * opens a form, and the helpers read back what the page did. The object stays in the seed field:
 * logs() reads the server's writes from it, and tests edit it after opening to change what the
 * page finds. stop closes the runner after every test, so each test must call open first.
 * whileLocked runs an action while a second thread holds a named DLock.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.io.File;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;

import kd.bos.dlock.DLock;
import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

/**
 * The repository tests' runner, with the page under test, and their small seed: project P1 (id 11) whose repository holds cloud dc with
 * app bd (cloud older than the data center, app equal; forms f_same equal, f_old older, f_new
 * newer, f_other with another id, f_out checked out; script ks1, SQL s1.sql, rule bur1, conversion
 * rule f_new_f_same_CR1) and app mm (SQL only), in two commits of f_same; branch dev adds f_dev.
 */
abstract class WareTest {

    /**
     * Repository folder of app bd. seed() puts bd.xml, the dbschema SQL and every metadata file of
     * bd under it; app mm sits in a sibling folder.
     */
    static final String APP = "datamodel/dc/1.5/main/bd/";

    /**
     * Data-center side of the world, in fastjson's lenient syntax with unquoted keys and single
     * quotes. The repository's files are compared with these form versions: f_same 100 against the
     * head file's 100 gives 0, f_old 200 against 150 gives 2, and f_new 300 against 350 gives 4.
     * Only a check-out with checkStatus '1' marks a row: f_out shows 3, while f_old's entry with
     * '0' leaves it at 2. The sql statements create the convert-rule table and its CR1 row (f_new
     * to f_same, version 900), which the repository's f_new_f_same_CR1.cr matches.
     */
    private static final String SEED = "{context:{userId:7,tenantCode:'t1',accountId:'a1'},sysParams:{dbUniqueId:'u1'},"
        + "appCache:{dcs:{idDiscord:'http://help/id'}},references:{'bos_devportal_bizapp.modifier':'bos_user','bos_devportal_bizcloud.modifier':'bos_user'},"
        + "entities:{dcsplat_linkproject:[{id:1,project:11}],bos_user:[{id:7,name:'dev'}],"
        + "bos_devportal_bizcloud:[{id:'c1',number:'dc',name:'Cloud',modifydate:'2024-06-12 09:00:00',modifier:7}],"
        + "bos_devportal_bizapp:[{id:'app_bd',number:'bd',name:'Basedata',modifydate:'2024-06-12 09:10:00',modifier:7}],"
        + "bos_formmeta:[{id:'f_same',number:'f_same',version:100},{id:'f_old',number:'f_old',version:200},{id:'f_new',number:'f_new',version:300},"
        + "{id:'f_other',number:'f_other',version:400},{id:'f_out',number:'f_out',version:500}],"
        + "bos_devportal_script:[{id:'ks1',number:'ks1',context:'old',version:1}],"
        + "bal_balanceupdaterule:[{id:'bur1',number:'bur1',bizappid:'app_bd',modifytime:'2024-06-12 09:45:00'}]},"
        + "sql:['CREATE TABLE T_BOTP_ConvertRule (FId VARCHAR(36), FSourceEntityNumber VARCHAR(80), FTargetEntityNumber VARCHAR(80), FVersion BIGINT)',"
        + "\"INSERT INTO T_BOTP_ConvertRule VALUES ('CR1', 'f_new', 'f_same', 900)\"],"
        + "dcs:{gitlabAccounts:[{user:'dev@x.com',pwd:'pw'}],links:[{projectId:11,dbUniqueId:'u1',linkStatus:'related'}],"
        + "projects:[{id:11,number:'P1',name:'Project',controlScope:'all',branchName:'main',"
        + "members:[{memberEMail:'dev@x.com',userRole:'1',userCheckStatus:'1'}],"
        + "checkOuts:[{number:'f_out',checkStatus:'1',cloudNumber:'dc',appNumber:'bd',metaType:'meta'},"
        + "{number:'f_old',checkStatus:'0',cloudNumber:'dc',appNumber:'bd',metaType:'meta'}]}]}}";

    /**
     * The seed the current runner was built on. logs() and bare() read the server state from this
     * object.
     */
    protected JSONObject seed;
    protected Runner runner;
    protected FormView view;

    /** Opens the form with Dev logged in, on a runner of the seed. */
    protected FormView open(JSONObject seed, String formId, Map<String, Object> params) throws Exception {
        this.seed = seed;
        runner = new Runner(seed);
        // The GitLab login goes into the app cache after the runner exists and before the form
        // opens; the page then shows its user as gitaccount.
        AppCacheUtil.setGitLabLoginInfo(JSON.parseObject("{user:'dev@x.com',pwd:'pw'}", GitLabLoginInfo.class));
        view = runner.open(formId, params);
        return view;
    }

    /**
     * Runs after every test, so a test that never called open leaves runner null here.
     */
    @AfterEach
    void stop() {
        runner.close();
    }

    /**
     * A form's deploy document with the version both as attribute and as field. dym("f_old",
     * "f_old", 150) gives a DeployMetadata with id f_old and version 150, wrapped around a
     * DesignFormMeta that holds id f_old, number f_old and version 150.
     */
    static String dym(String id, String number, long version) {
        return design("DesignFormMeta", id, "<number>" + number + "</number><version>" + version + "</version>", version);
    }

    /**
     * id and type are spliced in without escaping, and fields is raw XML placed inside the type
     * element; version goes only into the outer attribute.
     */
    static String design(String type, String id, String fields, long version) {
        return "<DeployMetadata id=\"" + id + "\" version=\"" + version + "\"><" + type + "><id>" + id + "</id>" + fields + "</" + type + "></DeployMetadata>";
    }

    /** The seed; extra forms f0, f1, ... of app bd when forms is above 0. */
    static JSONObject seed(int forms) {
        // Parsed afresh on each call, so a test can change its copy without touching other tests.
        JSONObject seed = JSON.parseObject(SEED);
        // LinkedHashMap keeps the files of the init commit in insertion order.
        Map<String, Object> files = new LinkedHashMap<>();
        // The package file lists the apps bd and mm. mm gets only an SQL file, so its app,
        // metadata and conversion nodes give tips instead of rows.
        files.put("datamodel/dc/datamodel.xml", "<Package><ver>1.5</ver><apps><app>bd</app><app>mm</app></apps></Package>");
        files.put(APP + "bd.xml", "<App><number>bd</number><sqls><sql>dbschema/s1.sql</sql></sqls></App>");
        files.put(APP + "dbschema/s1.sql", "SELECT 1;");
        files.put("datamodel/dc/1.5/main/mm/mm.xml", "<App><number>mm</number><sqls><sql>preinsdata/s2.sql</sql></sqls></App>");
        files.put("datamodel/dc/1.5/main/mm/preinsdata/s2.sql", "SELECT 2;");
        files.put(APP + "metadata/dc.cld", design("DesignCloudMeta", "c1", "<number>dc</number><modifydate>2024-06-01 09:00:00</modifydate>", 0));
        files.put(APP + "metadata/bd.app", design("DesignAppMeta", "app_bd", "<number>bd</number><modifydate>2024-06-12 09:10:00</modifydate>", 0));
        files.put(APP + "metadata/f_same.dym", dym("f_same", "f_same", 50));
        files.put(APP + "metadata/f_old.dym", dym("f_old", "f_old", 150));
        files.put(APP + "metadata/f_new.dym", dym("f_new", "f_new", 350));
        // The file is named f_other and has number f_other, but its id is f_other2, so it does not
        // match the data center's f_other row by id and shows 1.
        files.put(APP + "metadata/f_other.dym", dym("f_other2", "f_other", 400));
        files.put(APP + "metadata/f_out.dym", dym("f_out", "f_out", 500));
        files.put(APP + "metadata/ks1.ksc", design("DesignScriptMeta", "ks1", "<number>ks1</number><context>new</context><version>2</version>", 2));
        files.put(APP + "metadata/bur1.bur", design("DesignBalanceRuleMeta", "bur1", "<number>bur1</number><modifytime>2024-06-12 09:45:00</modifytime>", 0));
        // Conversion-rule file named source_target_id. Its fversion equals the CR1 row's FVersion,
        // so the row shows 0.
        files.put(APP + "metadata/f_new_f_same_CR1.cr", design("DesignConvertRuleMeta", "CR1", "<fversion>900</fversion>", 0));
        // Extra forms f0, f1, ... all at version 1, with no data-center row; a count of 0 adds
        // none.
        for (int i = 0; i < forms; i++) {
            files.put(APP + "metadata/f" + i + ".dym", dym("f" + i, "f" + i, 1));
        }
        JSONObject repo = new JSONObject();
        JSONObject branches = new JSONObject();
        // Main has two commits: init writes f_same at 50 and the second rewrites it at 100. The
        // branch head therefore matches the data center's 100, and the row shows 0.
        branches.put("main", new JSONArray().fluentAdd(commit("init", files)).fluentAdd(commit("same again", Map.of(APP + "metadata/f_same.dym", dym("f_same", "f_same", 100)))));
        // Branch dev has a single commit that adds f_dev at 600, a form the data center lacks.
        branches.put("dev", List.of(commit("dev form", Map.of(APP + "metadata/f_dev.dym", dym("f_dev", "f_dev", 600)))));
        repo.put("defaultBranch", "main");
        repo.put("branches", branches);
        // The repository hangs on the first project, P1.
        project(seed).put("repo", repo);
        return seed;
    }

    static JSONObject commit(String message, Map<String, Object> files) {
        JSONObject commit = new JSONObject();
        commit.put("message", message);
        commit.put("author", "dev@x.com");
        commit.put("files", files);
        return commit;
    }

    /**
     * First project by position in dcs.projects; throws if the array is empty.
     */
    static JSONObject project(JSONObject seed) {
        return seed.getJSONObject("dcs").getJSONArray("projects").getJSONObject(0);
    }

    /** The folder of the project's bare repository (the remote). */
    File bare() {
        // The project's warehouseUrl must hold a file: URI by now; seed() sets none. new File(URI)
        // rejects a URI that is not absolute, hierarchical and of the file scheme.
        return new File(URI.create(project(seed).getString("warehouseUrl")));
    }

    /** The rows of the entry as "number:checkresult". */
    static List<String> rows(FormView view) {
        // Rows in grid order. After a click on dc=bd this gives bd:0, dc:2, f_new:4, and so on.
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("number") + ":" + row.getString("checkresult"))
            .collect(Collectors.toList());
    }

    static String last(FormView view) {
        // Last recorded line; throws IndexOutOfBoundsException when nothing was recorded.
        return view.getRecord().get(view.getRecord().size() - 1);
    }

    /** The DCS server's operation logs, by method. */
    List<String> logs() {
        JSONArray logs = seed.getJSONObject("dcs").getJSONArray("operationLogs");
        // Empty when the server state has no operationLogs array, meaning no logged call was made.
        return logs == null ? List.of() : logs.stream().map(log -> ((JSONObject) log).getString("method")).collect(Collectors.toList());
    }

    /** Runs the action while another user holds the lock of the repositories. */
    static void whileLocked(Runnable action) throws InterruptedException {
        // held reports that the other thread has taken the lock; done releases that thread once
        // the action is over.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            // The lock is created, taken and closed on the other thread. try-with-resources closes
            // it only after done is counted down.
            try (DLock lock = DLock.create("DCS-metapushDLock")) {
                lock.tryLock();
                held.countDown();
                done.await();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; the thread then leaves the try block, which closes the
                // lock.
                Thread.currentThread().interrupt();
            }
        });
        other.start();
        // Waits until the other thread reports the lock taken, so the action starts under it.
        held.await();
        try {
            action.run();
        } finally {
            // In finally, so the other thread ends and closes the lock even when the action
            // throws; join waits for that to finish.
            done.countDown();
            other.join();
        }
    }
}
