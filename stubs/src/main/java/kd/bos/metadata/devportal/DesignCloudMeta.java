package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractDesignMeta;

/** Stand-in for the host platform's design of a cloud: its row of bos_devportal_bizcloud. */
public class DesignCloudMeta extends AbstractDesignMeta {

    @Override
    public String getEntityName() {
        return "bos_devportal_bizcloud";
    }
}
