package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

/** Stand-in for the host platform's design of a form: its row of bos_formmeta. */
public class DesignFormMeta extends AbstractDesignMeta {

    public long getVersion() {
        return millis("version");
    }

    public void setVersion(long version) {
        getValues().put("version", version);
    }

    @Override
    public String getEntityName() {
        return "bos_formmeta";
    }
}
