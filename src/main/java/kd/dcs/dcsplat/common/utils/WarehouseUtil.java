/*
 * Reads a project's working copy of a branch into a tree of entries. getGitFile lists the clouds
 * and their apps from the datamodel folders, and loadMetaDataAndSql later fills one app with its
 * design files and SQL scripts. Each file gets a number, type, version and paths. The lookups
 * search what loadMetaDataAndSql stored on the apps, skipping any list that is null, and
 * getMetaDataByGitFile turns a found file into build file infos. Check-out state comes from the
 * DCS server instead, by linked project.
 */
package kd.dcs.dcsplat.common.utils;

import java.io.File;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dom4j.Element;
import org.dom4j.Node;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.dcs.dcsplat.common.model.MetaDataFileInfo;
import kd.dcs.dcsplat.common.model.RelatedProjectInfo;
import kd.dcs.dcsplat.common.model.gitfile.AppGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.BurGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.CloudGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.CrGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.GitlabFile;
import kd.dcs.dcsplat.common.model.gitfile.KscGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.MetaDataGitInfo;
import kd.dcs.dcsplat.common.model.gitfile.MetaTypeEnum;
import kd.dcs.dcsplat.common.model.gitfile.SqlGitInfo;
import kd.dcs.dcsplat.common.response.CheckOutObject;

/**
 * 仓库管理：读取项目仓库（datamodel/云/版本/main/应用）中的云、应用及其元数据、脚本、SQL、余额更新规则和单据转换规则，
 * 查询签出信息
 */
public final class WarehouseUtil {

    /** The design fields that date an item whose deploy package carries no version: a conversion rule's, a rule's, an app's or a cloud's. */
    private static final String[] VERSION_FIELDS = {"fversion", "modifytime", "modifydate"};

    private WarehouseUtil() {
    }

    /**
     * The items checked out on the DCS server in the linked project with this number; empty when
     * the project is not linked.
     */
    public static List<CheckOutObject> getCheckOutObjectList(String projectNumber) {
        // The project is found by number in the list that getProjectInfoList(false) returns; an
        // unlinked number gives a fresh empty list and no server call.
        RelatedProjectInfo project = MetaDataOperationUtil.getProjectByProjectNumber(MetaDataOperationUtil.getProjectInfoList(false), projectNumber);
        if (project == null) {
            return new ArrayList<>();
        }
        return DcsApiRequestUtil.getCheckOutListByProjectId(Collections.singletonList(project.getProjectId()));
    }

    /**
     * The clouds of the project's working copy of the branch (the folders under datamodel) with the
     * apps their datamodel.xml lists, named as the data center names them (else by number). The
     * apps' files are not read yet (see loadMetaDataAndSql).
     */
    public static List<CloudGitInfo> getGitFile(String projectNumber, String branchName) {
        List<CloudGitInfo> cloudList = new ArrayList<>();
        // listFiles returns null when datamodel is missing or cannot be read, and the filter keeps
        // folders only, so loose files beside them are not taken as clouds.
        File[] cloudDirs = new File(MetaOperationUtil.getProjectGitPath(projectNumber, branchName), "datamodel").listFiles(File::isDirectory);
        if (cloudDirs == null) {
            return cloudList;
        }
        // Sorting by path gives a stable cloud order, since listFiles returns files in no set
        // order.
        Arrays.sort(cloudDirs);
        for (File cloudDir : cloudDirs) {
            CloudGitInfo cloud = new CloudGitInfo();
            cloud.setCloudNumber(cloudDir.getName());
            cloud.setNumber(cloudDir.getName());
            // Each cloud and each app costs one name query; a number the data center does not know
            // is used as its own name.
            cloud.setName(getName("bos_devportal_bizcloud", cloudDir.getName()));
            List<AppGitInfo> appList = new ArrayList<>();
            // Apps come from the cloud folder's datamodel.xml, not from the folders present, and
            // start with their file lists unread.
            for (String appNumber : MetaDataOperationUtil.getAppNumberListFromDatamodel(new File(cloudDir, "datamodel.xml"))) {
                AppGitInfo app = new AppGitInfo();
                app.setAppNumber(appNumber);
                app.setNumber(appNumber);
                app.setName(getName("bos_devportal_bizapp", appNumber));
                // The app's folder, ending with a separator: {app}.xml and the metadata folder are in it.
                app.setAppXmlPath(new File(MetaOperationUtil.getMetaDataPath(projectNumber, branchName, cloud.getCloudNumber(), appNumber)).getParent()
                    + File.separator);
                appList.add(app);
            }
            cloud.setAppInfoList(appList);
            cloudList.add(cloud);
        }
        return cloudList;
    }

    private static String getName(String entity, String number) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "name", new QFilter[]{new QFilter("number", "=", number)});
        // With no row or a null name the number is returned instead, so the result is never null
        // for a non-null number.
        return row == null || row.getString("name") == null ? number : row.getString("name");
    }

    /**
     * Reads the app's files into it and marks it loaded: the designs of its metadata folder (.dym
     * forms, .app and .cld as metadata; .ksc scripts; .bur balance update rules; .cr conversion
     * rules), each with the id and version of its deploy package, and the SQL scripts its {app}.xml
     * lists.
     *
     * @param appXmlPath the app's folder in the working copy
     * @param projectGitPath the working copy's root
     */
    public static void loadMetaDataAndSql(String appXmlPath, String projectGitPath, CloudGitInfo cloud, AppGitInfo app, String projectNumber,
            String branchName) throws Exception {
        List<MetaDataGitInfo> metaDataList = new ArrayList<>();
        List<KscGitInfo> kscList = new ArrayList<>();
        List<BurGitInfo> burList = new ArrayList<>();
        List<CrGitInfo> crList = new ArrayList<>();
        // A missing metadata folder counts as empty, so the app still gets empty lists, its SQL
        // and its loaded mark; sorting keeps every list in file name order.
        File[] files = new File(appXmlPath, "metadata").listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        for (File file : files) {
            // The extension is the text after the last dot; files with any other extension are
            // skipped.
            String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            switch (extension) {
                case "dym":
                    metaDataList.add(readDesign(new MetaDataGitInfo(), MetaTypeEnum.METADATA, file, projectGitPath, cloud, app));
                    break;
                case "app":
                    metaDataList.add(readDesign(new MetaDataGitInfo(), MetaTypeEnum.APP, file, projectGitPath, cloud, app));
                    break;
                case "cld":
                    metaDataList.add(readDesign(new MetaDataGitInfo(), MetaTypeEnum.CLOUD, file, projectGitPath, cloud, app));
                    break;
                case "ksc":
                    KscGitInfo ksc = setFile(new KscGitInfo(), MetaTypeEnum.KSC, file, projectGitPath, cloud, app);
                    // Scripts take their id from the root's id attribute but, unlike the other
                    // designs, keep the name from the file name and get no version.
                    ksc.setId(MetaOperationUtil.readXml(file).getRootElement().attributeValue("id"));
                    kscList.add(ksc);
                    break;
                case "bur":
                    burList.add(readDesign(new BurGitInfo(), MetaTypeEnum.BUR, file, projectGitPath, cloud, app));
                    break;
                case "cr":
                    crList.add(readDesign(new CrGitInfo(), MetaTypeEnum.CR, file, projectGitPath, cloud, app));
                    break;
                default:
                    break;
            }
        }
        List<SqlGitInfo> sqlList = new ArrayList<>();
        File appXml = new File(appXmlPath, app.getAppNumber() + ".xml");
        if (appXml.isFile()) {
            // Each App/sqls/sql element names a script path relative to the app folder, and the
            // SQL list keeps the elements' order; an app without {app}.xml has no SQL.
            for (Node sql : MetaOperationUtil.readXml(appXml).selectNodes("App/sqls/sql")) {
                sqlList.add(setFile(new SqlGitInfo(), MetaTypeEnum.SQL, new File(appXmlPath, sql.getText()), projectGitPath, cloud, app));
            }
        }
        // The new lists replace the app's old ones, so loading again rereads the files rather than
        // adding to them; the loaded mark is set last.
        app.setMetaDataInfoList(metaDataList);
        app.setKscInfoList(kscList);
        app.setBurInfoList(burList);
        app.setCrInfoList(crList);
        app.setSqlInfoList(sqlList);
        app.setLoad(true);
    }

    /** The file's entry with the id, name and version of the deploy package it holds. */
    private static <T extends MetaDataGitInfo> T readDesign(T info, MetaTypeEnum metaType, File file, String projectGitPath, CloudGitInfo cloud,
            AppGitInfo app) throws ParseException {
        setFile(info, metaType, file, projectGitPath, cloud, app);
        Element root = MetaOperationUtil.readXml(file).getRootElement();
        // The design is the root's first child element; a root with no child elements is its own
        // design.
        Element design = root.elements().isEmpty() ? root : root.elements().get(0);
        info.setId(root.attributeValue("id"));
        // A design without a name element keeps the name setFile took from the file name.
        if (design.elementText("name") != null) {
            info.setName(design.elementText("name"));
        }
        // A missing version attribute reads as "0", and a non-numeric one throws
        // NumberFormatException.
        long version = Long.parseLong(root.attributeValue("version", "0"));
        // The fields are tried in order until one yields a version: e.g. with version "0", an
        // empty fversion and modifytime "12345", the result is 12345; a value that is not all
        // digits goes through getTimeStampByDatetime; if no field yields one, the version stays 0.
        for (int i = 0; version == 0 && i < VERSION_FIELDS.length; i++) {
            String value = design.elementText(VERSION_FIELDS[i]);
            if (value != null && !value.isEmpty()) {
                version = value.matches("\\d+") ? Long.parseLong(value) : MetaDataOperationUtil.getTimeStampByDatetime(value);
            }
        }
        info.setVersion(version);
        return info;
    }

    /** Names the entry after its file (number and name), in the cloud and app, with its paths. */
    private static <T extends GitlabFile> T setFile(T info, MetaTypeEnum metaType, File file, String projectGitPath, CloudGitInfo cloud, AppGitInfo app) {
        String fileName = file.getName();
        // SQL entries keep the whole file name, so "init.sql" stays "init.sql", while other types
        // drop the extension, so "bill.dym" becomes "bill".
        String number = metaType == MetaTypeEnum.SQL ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
        info.setNumber(number);
        info.setName(number);
        info.setCloudNumber(cloud.getCloudNumber());
        info.setAppNumber(app.getAppNumber());
        info.setMetaType(metaType);
        info.setFullFileName(file.getAbsolutePath());
        // Both paths are made absolute and normalized before relativizing, so a relative or dotted
        // projectGitPath still gives the file's path inside the working copy, with the platform's
        // separator.
        info.setRelativeFileName(Paths.get(projectGitPath).toAbsolutePath().normalize().relativize(file.toPath().toAbsolutePath().normalize()).toString());
        return info;
    }

    /** The first file of the loaded apps with this number and type, or null. */
    public static GitlabFile findMetaDataFromCloudList(List<CloudGitInfo> cloudList, String number, MetaTypeEnum metaType) {
        // The search runs cloud by cloud, app by app, and within an app through metadata, scripts,
        // SQL, balance update rules and conversion rules, so the first match in that order wins.
        return cloudList.stream().filter(cloud -> cloud.getAppInfoList() != null).flatMap(cloud -> cloud.getAppInfoList().stream())
            .flatMap(WarehouseUtil::files).filter(file -> file.getMetaType() == metaType && file.getNumber().equals(number))
            .findFirst().orElse(null);
    }

    /**
     * The file of the cloud's app with this number, whose type is the one named (in any case: a
     * tree category "sql", "ksc", "bur" or "cr", or a metadata type "METADATA", "APP", "CLOUD"), or
     * null.
     */
    public static GitlabFile getGitFileInfoByCloudList(List<CloudGitInfo> cloudList, String cloudNumber, String appNumber, String metaType,
            String number) {
        // cloudNumber and appNumber are the receivers of equals and must not be null; the type
        // name is compared ignoring case, while number must match exactly.
        return cloudList.stream().filter(cloud -> cloudNumber.equals(cloud.getCloudNumber()) && cloud.getAppInfoList() != null)
            .flatMap(cloud -> cloud.getAppInfoList().stream()).filter(app -> appNumber.equals(app.getAppNumber()))
            .flatMap(WarehouseUtil::files).filter(file -> file.getMetaType().getMetaType().equalsIgnoreCase(metaType) && file.getNumber().equals(number))
            .findFirst().orElse(null);
    }

    private static Stream<GitlabFile> files(AppGitInfo app) {
        // This fixed order of lists decides which file a lookup returns when several match.
        return Stream.<List<? extends GitlabFile>>of(app.getMetaDataInfoList(), app.getKscInfoList(), app.getSqlInfoList(), app.getBurInfoList(),
            app.getCrInfoList()).filter(list -> list != null).flatMap(List::stream);
    }

    /** The files a build takes for the repository file: the file and its language files, by their paths in the repository. */
    public static List<MetaDataFileInfo> getMetaDataByGitFile(GitlabFile gitlabFile, String cloudNumber, String appNumber) {
        // The repository file comes first, then its language files in list order, each described
        // by its relative file name.
        List<GitlabFile> files = new ArrayList<>();
        files.add(gitlabFile);
        if (gitlabFile.getLangFileList() != null) {
            files.addAll(gitlabFile.getLangFileList());
        }
        return files.stream().map(file -> MetaPushGitFileHelper.fileInfo(cloudNumber, appNumber, file.getRelativeFileName()))
            .collect(Collectors.toList());
    }
}
