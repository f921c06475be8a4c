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

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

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

    private MetaOperationUtil() {
    }

    /**
     * The value of a parameter the view was opened with, or null when it has none.
     */
    public static String getExpParamValue(IFormView view, String name) {
        Object value = view.getFormShowParameter().getCustomParam(name);
        return value == null ? null : value.toString();
    }

    /**
     * Brings the project's working copy of the branch up to date with the repository: a clone
     * when there is none yet, otherwise a pull of the branch. A refused login fails with a message
     * that contains "noPermission".
     */
    public static void pullGitByProject(String projectNumber, String branch, String warehouseUrl, String user, String pwd) throws IOException, GitAPIException {
        File dir = new File(getProjectGitPath(projectNumber, branch));
        try {
            if (new File(dir, ".git").isDirectory()) {
                try (Git git = Git.open(dir)) {
                    PullResult result = git.pull().setRemote("origin").setRemoteBranchName(branch)
                        .setCredentialsProvider(MetaPushGitOperationUtil.credentials(user, pwd)).call();
                    if (!result.isSuccessful()) {
                        throw new IllegalStateException(ResManager.loadKDString("拉取分支%1$s失败：%2$s", "MetaOperationUtil_0", "dcs-dcsplat-common", branch, result));
                    }
                }
            } else {
                Git.cloneRepository().setURI(warehouseUrl).setDirectory(dir).setBranch(branch)
                    .setCredentialsProvider(MetaPushGitOperationUtil.credentials(user, pwd)).call().close();
            }
        } catch (TransportException e) {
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
        return new File(new File(getGitBasePath(), projectNumber), branch).getPath();
    }

    /**
     * The app's metadata folder in the working copy:
     * {root}/datamodel/{cloud}/{ver}/main/{app}/metadata, ver being Package/ver of the cloud's
     * datamodel.xml, or 1.5 when it names none.
     */
    public static String getMetaDataPath(String projectNumber, String branch, String cloud, String app) {
        String cloudDir = getProjectGitPath(projectNumber, branch) + File.separator + "datamodel" + File.separator + cloud;
        String ver = DEFAULT_VERSION;
        File datamodelXml = new File(cloudDir, "datamodel.xml");
        if (datamodelXml.isFile()) {
            Node node = readXml(datamodelXml).selectSingleNode("Package/ver");
            if (node != null) {
                ver = node.getText();
            }
        }
        return cloudDir + File.separator + ver + File.separator + "main" + File.separator + app + File.separator + "metadata";
    }

    /**
     * Removes the project's local working copies of all branches; the next pull clones afresh.
     */
    public static void deleteOldPath(String projectNumber) {
        try {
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
            Files.createDirectories(base.toPath());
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
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Throws IllegalArgumentException when the relative path leads out of the root folder.
     */
    public static void validateRelativePath(String root, String relative) {
        Path rootPath = Paths.get(root).toAbsolutePath().normalize();
        if (!rootPath.resolve(relative).normalize().startsWith(rootPath)) {
            throw new IllegalArgumentException(ResManager.loadKDString("文件路径不在仓库目录中：%s", "MetaOperationUtil_1", "dcs-dcsplat-common", relative));
        }
    }

    /**
     * The file at the relative path under the root, after validateRelativePath.
     */
    public static File resolveSafeFile(String root, String relative) {
        validateRelativePath(root, relative);
        return Paths.get(root).toAbsolutePath().normalize().resolve(relative).normalize().toFile();
    }

    /**
     * Removes the SQL scripts of these files (paths in the repository) from the app's file of SQL
     * scripts ({app}.xml, entries "dbschema/x.sql" or "preinsdata/x.sql" under App/sqls).
     */
    public static void deleteSqlInfoFromappXml(String appXmlPath, List<String> sqlFiles) {
        File appXml = new File(appXmlPath);
        if (!appXml.isFile()) {
            return;
        }
        Document doc = readXml(appXml);
        for (Node sql : doc.selectNodes("App/sqls/sql")) {
            if (sqlFiles.stream().anyMatch(file -> file.replace(File.separatorChar, '/').endsWith("/" + sql.getText()))) {
                sql.detach();
            }
        }
        writeXml(appXml, doc);
    }

    /** The XML file's document; an empty one, logged, when it cannot be read. */
    static Document readXml(File file) {
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return reader.read(file);
        } catch (DocumentException | SAXException e) {
            logger.error("readXml " + file, e);
            return DocumentHelper.createDocument();
        }
    }

    private static void writeXml(File file, Document doc) {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
                writer.write(doc);
                writer.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File getGitBasePath() {
        String basePath = SysParamsUtil.getValue(GIT_BASE_PATH);
        if (basePath == null || basePath.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "dcsgit");
        }
        return new File(basePath);
    }
}
