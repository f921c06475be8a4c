/*
 * Keeps one local git working copy per project and branch under a base folder, and maintains the
 * small XML index files the repository layout needs. pullGitByProject clones or pulls that copy.
 * getMetaDataPath then reads the cloud's datamodel.xml to pick the version folder for the app's
 * metadata, so the pull has to come first or the 1.5 folder is used. The XML writers read an
 * existing file, add only entries not yet present and write it back, so repeated calls do not
 * duplicate entries. Files written here add their names to a caller's commit list, which
 * MetaPushGitOperationUtil.commitAndPush later commits and pushes.
 */
package kd.dcs.dcsplat.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.util.FileUtils;
import org.xml.sax.SAXException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.dcs.dcsplat.common.model.MetaDataFileInfo;

/**
 * 元数据操作工具
 */
public final class MetaOperationUtil {

    private static final Log logger = LogFactory.getLog(MetaOperationUtil.class);

    /** The system parameter that holds the folder of the local git working copies. */
    private static final String GIT_BASE_PATH = "gitBasePath";

    /** The file that marks the folder of the local git working copies. */
    private static final String GIT_SIGN = "gitsign";

    /** The build version folder when the cloud's datamodel.xml names none. */
    private static final String DEFAULT_VERSION = "1.5";

    /**
     * No instances; every member is static.
     */
    private MetaOperationUtil() {
    }

    /**
     * The value of a parameter the view was opened with, or null when it has none.
     */
    public static String getExpParamValue(IFormView view, String name) {
        // Non-string values are turned into text by toString, so a numeric param 5 comes back as
        // "5".
        Object value = view.getFormShowParameter().getCustomParam(name);
        return value == null ? null : value.toString();
    }

    /**
     * Brings the project's working copy of the branch up to date with the repository: a clone
     * when there is none yet, otherwise a pull of the branch. A refused login fails with a message
     * that contains "noPermission".
     */
    public static void pullGitByProject(String projectNumber, String branch, String warehouseUrl, String user, String pwd) throws IOException, GitAPIException {
        // The folder depends on both project and branch, so each branch gets its own clone instead
        // of switching branches inside one copy.
        File dir = new File(getProjectGitPath(projectNumber, branch));
        try {
            // Only a folder with a .git subfolder counts as an existing clone; any other folder,
            // present or not, leads to a clone into it.
            if (new File(dir, ".git").isDirectory()) {
                try (Git git = Git.open(dir)) {
                    // Fetches from origin and merges the named remote branch into the checked-out
                    // branch, which after a clone with setBranch is that same branch.
                    PullResult result = git.pull().setRemote("origin").setRemoteBranchName(branch)
                        .setCredentialsProvider(MetaPushGitOperationUtil.credentials(user, pwd)).call();
                    // A pull that fetched but could not merge, for example on a conflict, is
                    // reported with the branch name and the PullResult's text.
                    if (!result.isSuccessful()) {
                        throw new IllegalStateException(ResManager.loadKDString("拉取分支%1$s失败：%2$s", "MetaOperationUtil_0", "dcs-dcsplat-common", branch, result));
                    }
                }
            } else {
                // close() releases the repository handle the clone opens; the cloned files stay on
                // disk.
                Git.cloneRepository().setURI(warehouseUrl).setDirectory(dir).setBranch(branch)
                    .setCredentialsProvider(MetaPushGitOperationUtil.credentials(user, pwd)).call().close();
            }
        } catch (TransportException e) {
            // Only a transport error whose message mentions "not authorized" is recast, so callers
            // can spot a login failure by the "noPermission" prefix; every other transport error
            // is rethrown unchanged.
            if (e.getMessage() != null && e.getMessage().contains("not authorized")) {
                throw new IllegalStateException("noPermission: " + e.getMessage(), e);
            }
            throw e;
        }
    }

    /**
     * The local working copy of the project's branch: {base}/{projectNumber}/{branch}, the base
     * being the "gitBasePath" system parameter, or dcsgit in the temporary folder when unset.
     */
    public static String getProjectGitPath(String projectNumber, String branch) {
        // With base /data/dcsgit, project P01 and branch dev this gives /data/dcsgit/P01/dev.
        return new File(new File(getGitBasePath(), projectNumber), branch).getPath();
    }

    /**
     * The app's metadata folder in the working copy:
     * {root}/datamodel/{cloud}/{ver}/main/{app}/metadata, ver being Package/ver of the cloud's
     * datamodel.xml, or 1.5 when it names none.
     */
    public static String getMetaDataPath(String projectNumber, String branch, String cloud, String app) {
        String root = getProjectGitPath(projectNumber, branch);
        // Starting from the default means a missing datamodel.xml, an unreadable one (readXml then
        // returns an empty document) and one without Package/ver all end in the 1.5 folder.
        String ver = DEFAULT_VERSION;
        File datamodelXml = new File(MetaPushGitFileHelper.cloudDatamodelXml(root, cloud));
        if (datamodelXml.isFile()) {
            // The XPath is relative to the document, so it matches only a root element named
            // Package with a ver child.
            Node node = readXml(datamodelXml).selectSingleNode("Package/ver");
            if (node != null) {
                // The text is used as is, so a ver of 2.0 puts the metadata under
                // .../{cloud}/2.0/main/{app}/metadata.
                ver = node.getText();
            }
        }
        return MetaPushGitFileHelper.metadataRepo(root, cloud, ver, app);
    }

    /**
     * Removes the project's local working copies of all branches; the next pull clones afresh.
     */
    public static void deleteOldPath(String projectNumber) {
        try {
            // RECURSIVE removes every branch folder under the project; SKIP_MISSING turns a
            // project that never pulled into a no-op.
            FileUtils.delete(new File(getGitBasePath(), projectNumber), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates the folder of the local working copies with its sign file, which holds the time it
     * was made.
     */
    public static void createNewGitSign() {
        try {
            File base = getGitBasePath();
            // No error when the folder already exists; the sign file is rewritten on each call.
            Files.createDirectories(base.toPath());
            // The time is stored as decimal milliseconds since the epoch.
            Files.write(new File(base, GIT_SIGN).toPath(), String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Removes the folder of the local working copies with all of them and the sign.
     *
     * @return false when it could not be removed
     */
    public static boolean deleteGitPath() {
        try {
            // SKIP_MISSING makes a base folder that does not exist count as removed, returning
            // true.
            FileUtils.delete(getGitBasePath(), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
            return true;
        } catch (IOException e) {
            logger.error("deleteGitPath", e);
            return false;
        }
    }

    /**
     * The whole text of the file (UTF-8).
     */
    public static String getContent(File file) {
        try {
            // A file that is not valid UTF-8 throws MalformedInputException, which surfaces as
            // UncheckedIOException.
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Throws IllegalArgumentException when the relative path leads out of the root folder.
     */
    public static void validateRelativePath(String root, String relative) {
        // Making the root absolute and normalized first means ".." segments are resolved before
        // the prefix test.
        Path rootPath = Paths.get(root).toAbsolutePath().normalize();
        // startsWith compares whole path segments: with root /repo, "sub/../a" passes as /repo/a,
        // but "../repo2/a" becomes /repo2/a and fails. An absolute relative part replaces the root
        // in resolve and passes only if it lies inside the root.
        if (!rootPath.resolve(relative).normalize().startsWith(rootPath)) {
            throw new IllegalArgumentException(ResManager.loadKDString("文件路径不在仓库目录中：%s", "MetaOperationUtil_1", "dcs-dcsplat-common", relative));
        }
    }

    /**
     * The file at the relative path under the root, after validateRelativePath.
     */
    public static File resolveSafeFile(String root, String relative) {
        validateRelativePath(root, relative);
        // Uses the same normalization as the check, so the file returned is exactly the path that
        // passed it.
        return Paths.get(root).toAbsolutePath().normalize().resolve(relative).normalize().toFile();
    }

    /** The build version of the app in the data center ("version" of its row), "" when unknown. */
    public static String getAppVersion(String appNumber) {
        // queryOne gives null when no app has this number; that case and a null version both end
        // as "".
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "version", new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null || app.getString("version") == null ? "" : app.getString("version");
    }

    /**
     * Makes the cloud's datamodel.xml (in the cloud's folder) list the app; a new one names the
     * app's build version (1.5 when unknown) as Package/ver:
     * {@code <Package><ver>1.5</ver><apps><app>{app}</app></apps></Package>}.
     */
    public static void createOrWriteDataModelXml(String appNumber, String cloudNumber, String cloudDir) {
        String ver = getAppVersion(appNumber);
        // false leaves an existing ver untouched, so only a newly created file takes this app's
        // version.
        writeDataModelXml(new File(MetaPushGitFileHelper.datamodelXml(cloudDir)), appNumber, ver.isEmpty() ? DEFAULT_VERSION : ver, false);
    }

    /**
     * Makes the cloud's datamodel.xml, the file of the paths of its apps, list the app under the
     * build version given (an older version is turned into it), and adds it to the files to commit.
     */
    public static void savePath(String gitRoot, String cloudNumber, String appNumber, String ver, List<String> commitFiles) {
        // true overwrites ver even when one exists, so the whole cloud moves to the version given.
        writeDataModelXml(new File(MetaPushGitFileHelper.cloudDatamodelXml(gitRoot, cloudNumber)), appNumber, ver, true);
        // Only the bare name is recorded, and only once however often this runs for the same
        // cloud.
        if (!commitFiles.contains("datamodel.xml")) {
            commitFiles.add("datamodel.xml");
        }
    }

    private static void writeDataModelXml(File datamodelXml, String appNumber, String ver, boolean setVer) {
        // A missing file starts from an empty document. An unreadable one also comes back empty
        // from readXml, so it is rebuilt rather than failing.
        Document doc = datamodelXml.isFile() ? readXml(datamodelXml) : DocumentHelper.createDocument();
        // An empty document has no root element, so Package is added as the root.
        Element root = doc.getRootElement() == null ? doc.addElement("Package") : doc.getRootElement();
        // A ver element is created with the given version only when absent; setVer decides whether
        // an existing one is overwritten.
        Element verElement = root.element("ver") == null ? root.addElement("ver").addText(ver) : root.element("ver");
        if (setVer) {
            verElement.setText(ver);
        }
        Element apps = root.element("apps") == null ? root.addElement("apps") : root.element("apps");
        // Apps are matched on exact text, so listing the same app twice leaves one entry; apps
        // [a1] plus a2 gives [a1, a2].
        if (apps.elements("app").stream().noneMatch(app -> app.getText().equals(appNumber))) {
            apps.addElement("app").setText(appNumber);
        }
        // The file is rewritten in full even when nothing changed.
        writeXml(datamodelXml, doc);
    }

    /**
     * Creates the app's file of SQL scripts, {app}.xml in the app's folder:
     * {@code <App><number>{app}</number><sqls/></App>}.
     *
     * @return the file's name to commit when it was created, null when it was there already
     */
    public static String createAppXml(String appNumber, String appDirPath) {
        File appXml = new File(appDirPath, appNumber + ".xml");
        // An existing file is never overwritten, so its sqls list is kept.
        if (appXml.isFile()) {
            return null;
        }
        writeXml(appXml, newAppXml(appNumber));
        return appXml.getName();
    }

    /**
     * Lists the SQL scripts ("dbschema/x.sql" or "preinsdata/x.sql") in the app's {app}.xml, each
     * {@code <sql dbroute=".." type="..">path</sql>} under sqls, creating the file when missing.
     */
    public static void createOrWriteSQLXml(String appXmlPath, List<String> sqlPaths, String dbRoute, String sqlType) {
        File appXml = new File(appXmlPath);
        // A missing file gets a fresh App document whose number is the file name without ".xml";
        // app01.xml gives number app01.
        Document doc = appXml.isFile() ? readXml(appXml) : newAppXml(appXml.getName().replaceFirst("\\.xml$", ""));
        // sqls is added when absent so scripts can always be appended under it.
        Element sqls = doc.getRootElement().element("sqls") == null ? doc.getRootElement().addElement("sqls") : doc.getRootElement().element("sqls");
        for (String sqlPath : sqlPaths) {
            // Duplicates are judged by path text only; a script already listed keeps its old
            // dbroute and type.
            if (sqls.elements("sql").stream().noneMatch(sql -> sql.getText().equals(sqlPath))) {
                sqls.addElement("sql").addAttribute("dbroute", dbRoute).addAttribute("type", sqlType).setText(sqlPath);
            }
        }
        writeXml(appXml, doc);
    }


    /**
     * Removes the SQL scripts of these files (paths in the repository) from the app's file of SQL
     * scripts ({app}.xml, entries "dbschema/x.sql" or "preinsdata/x.sql" under App/sqls).
     */
    public static void deleteSqlInfoFromappXml(String appXmlPath, List<String> sqlFiles) {
        File appXml = new File(appXmlPath);
        // The file is not created when the app has none; there is nothing to remove.
        if (!appXml.isFile()) {
            return;
        }
        Document doc = readXml(appXml);
        for (Node sql : doc.selectNodes("App/sqls/sql")) {
            // Repository paths are compared with "/" separators and must end with "/" plus the
            // entry. a/dbschema/x.sql matches entry dbschema/x.sql, while a/xdbschema/x.sql and a
            // bare dbschema/x.sql without a leading folder do not.
            if (sqlFiles.stream().anyMatch(file -> file.replace(File.separatorChar, '/').endsWith("/" + sql.getText()))) {
                sql.detach();
            }
        }
        // Written back even when no entry was removed.
        writeXml(appXml, doc);
    }

    private static Document newAppXml(String appNumber) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("App");
        root.addElement("number").setText(appNumber);
        root.addElement("sqls");
        return doc;
    }

    /** The script (KSC) of the data center with this id; "context" holds its source. */
    public static DynamicObject getScripts(String scriptId) {
        return BusinessDataServiceHelper.loadSingle(scriptId, "bos_devportal_script");
    }

    /** The script's design as its .ksc file holds it. */
    public static byte[] exportScriptCallBack(DynamicObject script) {
        return MetaPushGitFileHelper.export(script.getString("id"));
    }

    /** Writes the script's source as {number}.ts into kscript/{prefix} of the app's folder. */
    public static void saveTSFile(String projectNumber, String branch, String cloudNumber, String appNumber, String number, String tsSource,
            String prefix, List<String> commitFiles) throws IOException {
        // The parent of the metadata folder is the app folder. With metadata at
        // .../main/app01/metadata and prefix p, the file is .../main/app01/kscript/p/{number}.ts.
        File tsFile = new File(new File(getMetaDataPath(projectNumber, branch, cloudNumber, appNumber)).getParentFile(),
            "kscript" + File.separator + prefix + File.separator + number + ".ts");
        // A null source is saved as an empty file.
        MetaPushGitOperationUtil.saveFile(tsFile.getName(), tsSource == null ? "" : tsSource, tsFile.getParent());
        // Only the bare name is recorded, so two scripts with the same number under different
        // prefixes share one entry.
        if (!commitFiles.contains(tsFile.getName())) {
            commitFiles.add(tsFile.getName());
        }
    }

    /** Writes the script as {number}.ksc into the app's metadata folder, to commit and to build. */
    public static void saveKSCFile(String projectNumber, String branch, String cloudNumber, String appNumber, String number, byte[] content,
            List<String> commitFiles, List<MetaDataFileInfo> buildFiles) {
        String root = getProjectGitPath(projectNumber, branch);
        String metaDir = getMetaDataPath(projectNumber, branch, cloudNumber, appNumber);
        // The build list gets the folder relative to the working copy root, for example
        // datamodel/c1/1.5/main/a1/metadata. It is joined with the platform separator until
        // fileInfo turns it into "/".
        MetaPushGitFileHelper.writeMetaFile(metaDir, number + ".ksc", content, commitFiles, Paths.get(root).relativize(Paths.get(metaDir)).toString(),
            buildFiles, cloudNumber, appNumber);
    }

    /** The XML file's document; an empty one, logged, when it cannot be read. */
    static Document readXml(File file) {
        try {
            SAXReader reader = new SAXReader();
            // External general and parameter entities and external DTDs are switched off, so
            // reading a repository file loads nothing beyond that file.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(file);
        } catch (DocumentException | SAXException e) {
            logger.error("readXml " + file, e);
            // The empty document has no root element, which the callers test for or select nothing
            // from.
            return DocumentHelper.createDocument();
        }
    }

    private static void writeXml(File file, Document doc) {
        try {
            // getAbsoluteFile comes first because a bare relative name has no parent folder.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
                writer.write(doc);
                // Flushes the writer's buffer before try-with-resources closes the stream.
                writer.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File getGitBasePath() {
        // The parameter is read on every call, so a change takes effect at once; an empty value
        // counts as unset.
        String basePath = SysParamsUtil.getValue(GIT_BASE_PATH);
        if (basePath == null || basePath.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "dcsgit");
        }
        return new File(basePath);
    }
}
