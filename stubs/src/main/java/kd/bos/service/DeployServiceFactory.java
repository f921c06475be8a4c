package kd.bos.service;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;

/**
 * Stand-in for the host platform's factory of deploy services, chosen by file name: a script file
 * (".ksc", a deploy package of the script) is deployed into the data center's script rows; other
 * files have no service here.
 */
public class DeployServiceFactory {

    public static IMetadataDeployService getService(String fileName) {
        if (fileName == null || !fileName.endsWith(".ksc")) {
            return null;
        }
        return files -> {
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            for (MetadataDeployFile file : files) {
                String xml = new String(file.getContentBytes(), StandardCharsets.UTF_8);
                MetadataDao.deployMetadata((DeployMetadata) serializer.deserializeFromString(xml, null), null, null);
            }
            return new MetadataDeployResult(true);
        };
    }
}
