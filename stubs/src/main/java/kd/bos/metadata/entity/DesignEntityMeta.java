package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractDesignMeta;

/** Stand-in for the host platform's design of a form's entity: its row of bos_entityobject. */
public class DesignEntityMeta extends AbstractDesignMeta {

    @Override
    public String getEntityName() {
        return "bos_entityobject";
    }
}
