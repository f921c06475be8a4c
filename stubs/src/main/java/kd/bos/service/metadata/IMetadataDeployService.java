package kd.bos.service.metadata;

import java.util.List;

/** Stand-in for the host platform's service that deploys metadata files into the data center. */
public interface IMetadataDeployService {

    MetadataDeployResult deploy(List<MetadataDeployFile> files);
}
