/*
 * Builds the repository's folder paths for clouds and apps, and writes exported design items into
 * an app's metadata folder. Each add...ToCommitFiles method exports a design item with export,
 * writes the bytes through writeFile and records them with addFile. addFile keeps the bare file
 * name once in the commit list and appends the item's repository-relative path to the build list.
 * Folder paths are joined with the platform separator; only build-list entries are converted to
 * "/".
 */
package kd.dcs.dcsplat.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.dcs.dcsplat.common.model.MetaDataFileInfo;

/**
 * 元数据推送的仓库文件：目录结构（datamodel/云/版本/main/应用/metadata）及元数据文件的导出
 */
public final class MetaPushGitFileHelper {

    private static final String DATAMODEL = "datamodel";

    private static final String GITKEEP = ".gitkeep";

    private MetaPushGitFileHelper() {
    }

    /** {root}/datamodel */
    public static String datamodelDir(String root) {
        return root + File.separator + DATAMODEL;
    }

    /** {root}/datamodel/{cloud} */
    public static String cloudDir(String root, String cloudNumber) {
        return datamodelDir(root) + File.separator + cloudNumber;
    }

    /** {dir}/datamodel.xml */
    public static String datamodelXml(String dir) {
        return dir + File.separator + "datamodel.xml";
    }

    /** {root}/datamodel/{cloud}/datamodel.xml */
    public static String cloudDatamodelXml(String root, String cloudNumber) {
        return datamodelXml(cloudDir(root, cloudNumber));
    }

    /** datamodel/{cloud}/{ver}/main/{app}, relative to the repository's root. */
    public static String appRelativePath(String cloudNumber, String ver, String appNumber) {
        // With cloud c1, version 1.5 and app a1 this is datamodel/c1/1.5/main/a1, and metadataRepo
        // under root /r gives /r/datamodel/c1/1.5/main/a1/metadata.
        return String.join(File.separator, DATAMODEL, cloudNumber, ver, "main", appNumber);
    }

    /** {root}/datamodel/{cloud}/{ver}/main/{app}/metadata */
    public static String metadataRepo(String root, String cloudNumber, String ver, String appNumber) {
        return root + File.separator + appRelativePath(cloudNumber, ver, appNumber) + File.separator + "metadata";
    }

    /** Exports the app's design as {app}.app into the app's metadata folder. */
    public static void addAppToCommitFiles(String appId, String metaDir, List<String> commitFiles, String relMetaDir, List<MetaDataFileInfo> buildFiles,
            String cloudNumber, String appNumber) {
        writeMetaFile(metaDir, appNumber + ".app", export(appId), commitFiles, relMetaDir, buildFiles, cloudNumber, appNumber);
    }

    /** Exports the form's design (with its entity) as {number}.dym into the app's metadata folder. */
    public static void addPageToCommitFiles(String metaId, String metaDir, List<String> commitFiles, String relMetaDir, List<MetaDataFileInfo> buildFiles,
            String cloudNumber, String appNumber) {
        // The file is named by the form's number, which is looked up by its id, and not by the id
        // itself.
        String number = QueryServiceHelper.queryOne("bos_formmeta", "number", new QFilter[]{new QFilter("id", "=", metaId)}).getString("number");
        writeMetaFile(metaDir, number + ".dym", export(metaId), commitFiles, relMetaDir, buildFiles, cloudNumber, appNumber);
    }

    /**
     * Exports the cloud's design as {cloud}.cld into the metadata folder of each of its apps; the
     * build is told of the default app's copy.
     */
    public static void addCloudToCommitFiles(String cloudId, List<String> metaDirs, List<String> commitFiles, String defaultRelMetaDir,
            List<MetaDataFileInfo> buildFiles, String cloudNumber, String defaultAppNumber) {
        // Exported once, so every app folder receives identical bytes.
        byte[] content = export(cloudId);
        metaDirs.forEach(metaDir -> writeFile(metaDir, cloudNumber + ".cld", content));
        // One commit-list name and one build entry are recorded, under the default app, however
        // many folders received the file.
        addFile(cloudNumber + ".cld", commitFiles, defaultRelMetaDir, buildFiles, cloudNumber, defaultAppNumber);
    }

    /**
     * Writes the file into the metadata folder, adds its name to the files to commit and its path
     * in the repository to the files to build.
     */
    static void writeMetaFile(String metaDir, String fileName, byte[] content, List<String> commitFiles, String relMetaDir,
            List<MetaDataFileInfo> buildFiles, String cloudNumber, String appNumber) {
        writeFile(metaDir, fileName, content);
        // The file is written before it is recorded, so a failed write leaves both lists
        // unchanged.
        addFile(fileName, commitFiles, relMetaDir, buildFiles, cloudNumber, appNumber);
    }

    /** Writes the file into the metadata folder, whose ".gitkeep" placeholder goes. */
    private static void writeFile(String metaDir, String fileName, byte[] content) {
        try {
            Files.createDirectories(new File(metaDir).toPath());
            // An existing file of the same name is replaced.
            Files.write(new File(metaDir, fileName).toPath(), content);
            // The placeholder only keeps an otherwise empty folder in git; once a real file is
            // there it is deleted.
            Files.deleteIfExists(new File(metaDir, GITKEEP).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void addFile(String fileName, List<String> commitFiles, String relMetaDir, List<MetaDataFileInfo> buildFiles,
            String cloudNumber, String appNumber) {
        // Dropping the placeholder's name keeps the commit list in step with the deletion in
        // writeFile.
        commitFiles.remove(GITKEEP);
        if (!commitFiles.contains(fileName)) {
            commitFiles.add(fileName);
        }
        // The build list is not deduplicated, so writing the same file twice yields two entries.
        buildFiles.add(fileInfo(cloudNumber, appNumber, relMetaDir + File.separator + fileName));
    }

    /** A file to build: its cloud, app and path in the repository ("/" separated). */
    static MetaDataFileInfo fileInfo(String cloudNumber, String appNumber, String relativePath) {
        MetaDataFileInfo fileInfo = new MetaDataFileInfo();
        fileInfo.setCloudName(cloudNumber);
        fileInfo.setAppName(appNumber);
        // On Windows, datamodel\c1\1.5\main\a1\metadata\a1.app becomes
        // datamodel/c1/1.5/main/a1/metadata/a1.app.
        fileInfo.setFileName(relativePath.replace(File.separatorChar, '/'));
        return fileInfo;
    }

    /** The design item's deploy package as the repository keeps it (plain XML, UTF-8). */
    static byte[] export(String id) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        // Newlines and indenting put one element per line, so git diffs of the exported XML stay
        // line by line.
        serializer.setNewlines(true);
        serializer.setIndent(true);
        return serializer.serializeToString(MetadataDao.loadDeployMetadata(id), DeployMetadata.class).getBytes(StandardCharsets.UTF_8);
    }
}
