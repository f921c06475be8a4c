package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractDesignMeta;

/** Stand-in for the host platform's design of a form's entity: its row of bos_entityobject. */
public class DesignEntityMeta extends AbstractDesignMeta {

    public long getVersion() {
        return millis("version");
    }

    public void setVersion(long version) {
        getValues().put("version", version);
    }

    @Override
    public String getEntityName() {
        return "bos_entityobject";
    }
}
