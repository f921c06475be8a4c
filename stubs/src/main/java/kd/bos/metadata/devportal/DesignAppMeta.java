package kd.bos.metadata.devportal;

import kd.bos.metadata.AbstractDesignMeta;

/** Stand-in for the host platform's design of an app: its row of bos_devportal_bizapp. */
public class DesignAppMeta extends AbstractDesignMeta {

    @Override
    public String getEntityName() {
        return "bos_devportal_bizapp";
    }
}
