/*
 * Builds the JSON seed that the stub Runner starts from for the metadata push tests, and reads
 * back what a push left in the project's git repository. seed() fills the one %s slot of SEED with
 * the form rows and parses the result with fastjson. It then swaps the files of the main branch's
 * first commit for a repository layout written with deploy(). start() opens a Runner on that seed
 * and logs its user in to GitLab, add() drives the page's tree and grid, and repository() reads
 * the main branch after a push. project() returns the first project object held in the seed, so
 * tests change the seed through it.
 */
package kd.dcs.dcsplat.formplugin.metadataoperation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.dcs.dcsplat.common.model.GitLabLoginInfo;
import kd.dcs.dcsplat.common.utils.AppCacheUtil;
import stub.runner.Runner;

/**
 * A small data center for the metadata push tests: cloud "cl" with app "ap" (and "ap2"), forms
 * changed today by user 1001, and project 101 whose repository holds some of them: "fs" the same,
 * "fo" older, "fn" newer, "fi" with another id, "fd" in the other app, "fc" checked out; "fq" is
 * a Qing extension, "fx" is new.
 */
final class MetaPushSeed {

    /**
     * Folder of app "ap" under cloud "cl" in the repository layout. The 1.5 in it matches the ver
     * in the datamodel.xml that seed() writes, and tests join file names onto it to find pushed
     * items.
     */
    static final String META = "datamodel/cl/1.5/main/ap/metadata/";

    /**
     * Lenient fastjson text: single quotes and bare keys both parse. The only format slot is the
     * bos_formmeta list, so the text must hold no other percent sign. The SQL makes one convert
     * rule, r9 from fs to fo, which is pushed as fs_fo_r9.cr. The main branch starts with one
     * commit, "init", whose empty files map seed() fills; dev has a commit of its own.
     */
    private static final String SEED = "{now:'2024-06-12 10:00:00',context:{userId:1001,userName:'dev',tenantCode:'t1',accountId:'acc1'},"
        + "accounts:[{accountId:'acc1',accountNumber:'DC1',accountName:'dc',tenantCode:'t1'}],isv:'isv1',"
        + "appCache:{dcs:{metaPushUrl:'http://help/push',idDiscord:'http://help/id',qingExtUrl:'http://help/qing'}},sysParams:{checkQingExt:'true'},"
        + "references:{'bos_devportal_bizapp.bizcloud':'bos_devportal_bizcloud','bos_formmeta.bizappid':'bos_devportal_bizapp',"
        + "'bal_balanceupdaterule.bizappid':'bos_devportal_bizapp'},"
        + "entities:{dcsplat_linkproject:[{id:1,project:101}],bos_user:[{id:1001,name:'dev'},{id:1002,name:'ann'}],"
        + "bos_devportal_bizcloud:[{id:'c1',number:'cl',name:'Cloud',isv:'isv1',modifydate:'2024-06-12 09:00:00',modifier:1001}],"
        + "bos_devportal_bizapp:[{id:'a1',number:'ap',name:'App',bizcloud:'c1',isv:'isv1',dbroute:'r1',modifydate:'2024-06-12 09:00:00',modifier:1001},"
        + "{id:'a2',number:'ap2',name:'App2',bizcloud:'c1',isv:'isv1',modifydate:'2024-06-01 09:00:00',modifier:1001}],"
        + "bos_formmeta:[%s],"
        + "bos_devportal_script:[{id:'k1',number:'ks',name:'Script',bizappid:'a1',isv:'isv1',context:'let a = 1;',version:1718184600000,"
        + "modifydate:'2024-06-12 09:30:00',modifier:1001}],"
        + "bal_balanceupdaterule:[{id:'b1',number:'bu',name:'Rule',bizappid:'a1',isv:'isv1',modifytime:'2024-06-12 09:40:00',modifier:1001}]},"
        + "sql:['CREATE TABLE T_BOTP_ConvertRule (FId VARCHAR(36), FNumber VARCHAR(99), FSourceEntityNumber VARCHAR(80), FTargetEntityNumber VARCHAR(80),"
        + " FVersion BIGINT, FBizAppId VARCHAR(36), FISV VARCHAR(40), FModifierId BIGINT, FModifyTime TIMESTAMP)',"
        + "\"INSERT INTO T_BOTP_ConvertRule VALUES ('r9', 'fs_fo_r9', 'fs', 'fo', 5000, 'a1', 'isv1', 1001, '2024-06-12 09:50:00')\"],"
        + "dcs:{gitlabAccounts:[{user:'dev@x.com',pwd:'pw'}],settings:{sql_regex:'(?is)(?!.*drop).*'},"
        + "links:[{id:1,projectId:101,dbUniqueId:'acc1',isvCodeBack:'isv1',linkStatus:'related'}],"
        + "projects:[{id:101,number:'P1',name:'Proj',controlScope:'all',branchName:'main',lastBuildResult:'1',deployModel:'public',"
        + "members:[{memberEMail:'dev@x.com',userCheckStatus:'1'}],builds:[{id:1,runResult:'1',version:'8.0'}],ladderEnvs:[{domain:'https://t1.x.com'}],"
        + "checkOuts:[{number:'fc',metaType:'meta',checkStatus:'1'},{number:'fs',metaType:'meta',checkInDate:1}],"
        + "repo:{branches:{main:[{message:'init',files:{}}],dev:[{message:'d',files:{'x.txt':'x'}}]}}}]}}";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MetaPushSeed() {
    }

    /** The seed with the forms and the repository's files. */
    static JSONObject seed() {
        // Every row from the loop ends in a comma, and the two fixed rows appended after it close
        // the list, so the array has no trailing comma.
        StringBuilder forms = new StringBuilder();
        for (String number : new String[]{"fs", "fo", "fn", "fi", "fd", "fq", "fc", "fx"}) {
            // All eight rows share app a1 and version 5000; only fq gets bizobjext "1".
            forms.append(String.format("{id:'%s',number:'%s',name:'Form %s',bizappid:'a1',isv:'isv1',version:5000,modifydate:'2024-06-12 09:10:00',"
                + "modifierid:1001,bizobjext:'%s'},", number, number, number, "fq".equals(number) ? "1" : "0"));
        }
        // fy sits in app ap2 with version 4000 and an earlier modify time. fa is in ap2 too, but
        // was last changed by user 1002 rather than the logged-in user 1001.
        forms.append("{id:'fy',number:'fy',name:'Form fy',bizappid:'a2',isv:'isv1',version:4000,modifydate:'2024-06-11 09:00:00',modifierid:1001},"
            + "{id:'fa',number:'fa',name:'Form fa',bizappid:'a2',isv:'isv1',version:5000,modifydate:'2024-06-12 09:00:00',modifierid:1002}");
        // Formatting must come before parsing, because the form rows exist only as text until they
        // fill the slot.
        JSONObject seed = JSON.parseObject(String.format(SEED, forms));
        Map<String, String> files = new TreeMap<>();
        files.put("datamodel/cl/datamodel.xml", "<Package><ver>1.5</ver><apps><app>ap</app><app>ap2</app></apps></Package>");
        files.put(META + "ap.app", deploy("a1", 0, "DesignAppMeta", "<modifydate>2024-06-12 09:00:00</modifydate>"));
        files.put(META + "cl.cld", deploy("c1", 0, "DesignCloudMeta", "<modifydate>2024-06-01 09:00:00</modifydate>"));
        // Compared with the forms' version 5000, fs is equal, fo is lower at 4000 and fn is higher
        // at 6000. fi is stored under id fi_old, and fd is stored under ap2 with id fd2, so both
        // differ from the data center's rows.
        files.put(META + "fs.dym", deploy("fs", 5000, "DesignFormMeta", ""));
        files.put(META + "fo.dym", deploy("fo", 4000, "DesignFormMeta", ""));
        files.put(META + "fn.dym", deploy("fn", 6000, "DesignFormMeta", ""));
        files.put(META + "fi.dym", deploy("fi_old", 5000, "DesignFormMeta", ""));
        files.put(META + "fc.dym", deploy("fc", 5000, "DesignFormMeta", ""));
        files.put("datamodel/cl/1.5/main/ap2/metadata/fd.dym", deploy("fd2", 5000, "DesignFormMeta", ""));
        // Replaces the empty files map of main's first commit; dev keeps its own file.
        project(seed).getJSONObject("repo").getJSONObject("branches").getJSONArray("main").getJSONObject(0).put("files", files);
        return seed;
    }

    /**
     * Wraps one item the way the repository stores it, with fields inserted raw after the id
     * element. For example, deploy("fo", 4000, "DesignFormMeta", "") gives <DeployMetadata id="fo"
     * version="4000"><DesignFormMeta><id>fo</id></DesignFormMeta></DeployMetadata>.
     */
    static String deploy(String id, long version, String meta, String fields) {
        return String.format("<DeployMetadata id=\"%s\" version=\"%d\"><%s><id>%s</id>%s</%s></DeployMetadata>", id, version, meta, id, fields, meta);
    }

    /**
     * Returns the first entry of dcs.projects, which is project 101 unless a test adds one before
     * it. The object returned is the one stored in the seed, so a put through it changes the seed
     * itself.
     */
    static JSONObject project(JSONObject seed) {
        return seed.getJSONObject("dcs").getJSONArray("projects").getJSONObject(0);
    }

    /** A runner on the seed, its user logged in to GitLab. */
    static Runner start(JSONObject seed) throws IOException {
        // The user and password match the seed's only gitlabAccounts entry, and the login is set
        // only after the Runner is built.
        Runner runner = new Runner(seed);
        GitLabLoginInfo login = new GitLabLoginInfo();
        login.setUser("dev@x.com");
        login.setPwd("pw");
        AppCacheUtil.setGitLabLoginInfo(login);
        return runner;
    }

    /** Checks the tree's nodes and adds them to the grid. */
    static void add(FormView page, String... nodeIds) {
        for (String nodeId : nodeIds) {
            page.<TreeView>getControl("metatreeview").userCheck(nodeId, true);
        }
        // One click adds every node checked above, so the nodes go into the grid as a single
        // batch.
        page.getControl("btnadd").click();
    }

    /** The files of the branch's last commit in the project's repository, by path. */
    static Map<String, String> repository(JSONObject seed) throws IOException {
        Map<String, String> files = new TreeMap<>();
        // The seed starts with no warehouseUrl, so this works only once one has been put on the
        // project. It must be a file URI naming the git directory, since setGitDir takes it as
        // that directory.
        File dir = new File(URI.create(project(seed).getString("warehouseUrl")));
        // Try-with-resources closes both walks and the repository even when reading fails.
        try (Repository repo = new FileRepositoryBuilder().setGitDir(dir).build(); RevWalk walk = new RevWalk(repo);
                TreeWalk tree = new TreeWalk(repo)) {
            // Starts from the commit that refs/heads/main points at, so only main's newest tree is
            // read; dev is never read.
            tree.addTree(walk.parseCommit(repo.resolve("refs/heads/main")).getTree());
            // Recursive walking descends into folders and yields only files, so the keys are full
            // paths such as datamodel/cl/datamodel.xml.
            tree.setRecursive(true);
            while (tree.next()) {
                // Each blob is read whole and decoded as UTF-8. The TreeMap keeps paths sorted,
                // which lets tests compare key lists in order.
                files.put(tree.getPathString(), new String(repo.open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }
}
