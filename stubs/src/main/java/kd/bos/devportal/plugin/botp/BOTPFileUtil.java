package kd.bos.devportal.plugin.botp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSetMetaData;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;

/**
 * Stand-in for the host platform's export of rule files: balance update rules ("bur", the rows of
 * bal_balanceupdaterule) and bill conversion rules ("cr", the rows of the table
 * T_BOTP_ConvertRule), each written as a deploy package {@code <number>.<type>} into the metadata
 * folder of the app folder given.
 */
public class BOTPFileUtil {

    private final String type;

    public BOTPFileUtil(String type) {
        this.type = type;
    }

    /**
     * Writes the rules with these ids; the written files' paths are added to outFiles, and the
     * result holds "success" and the ids not found ("notFound").
     */
    public void exportRulesFile(String appDir, String[] ids, List<String> outFiles, JSONObject result) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        serializer.setIndent(true);
        StringBuilder notFound = new StringBuilder();
        for (String id : ids) {
            DeployMetadata deploy = "cr".equals(type) ? loadConvertRule(id) : MetadataDao.loadDeployMetadata(id);
            if (deploy == null) {
                notFound.append(notFound.length() == 0 ? "" : ",").append(id);
                continue;
            }
            AbstractDesignMeta rule = deploy.getDesignMetas().get(0);
            Object number = rule.getValues().get("cr".equals(type) ? "fnumber" : "number");
            File file = new File(appDir + File.separator + "metadata", number + "." + type);
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), serializer.serializeToString(deploy, DeployMetadata.class).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            outFiles.add(file.getPath());
        }
        result.put("success", notFound.length() == 0);
        result.put("notFound", notFound.toString());
    }

    private static DeployMetadata loadConvertRule(String id) {
        return DB.query(DBRoute.meta, "SELECT * FROM T_BOTP_ConvertRule WHERE FId = ?", new Object[] {id}, rs -> {
            if (!rs.next()) {
                return null;
            }
            DesignConvertRuleMeta rule = new DesignConvertRuleMeta();
            ResultSetMetaData columns = rs.getMetaData();
            for (int i = 1; i <= columns.getColumnCount(); i++) {
                rule.getValues().put(columns.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            DeployMetadata deploy = new DeployMetadata();
            deploy.setId(id);
            deploy.getDesignMetas().add(rule);
            return deploy;
        });
    }
}
