package kd.bos.metadata.form;

import kd.bos.metadata.AbstractDesignMeta;

/** Stand-in for the host platform's design of a form: its row of bos_formmeta. */
public class DesignFormMeta extends AbstractDesignMeta {

    @Override
    public String getEntityName() {
        return "bos_formmeta";
    }
}
