package kd.bos.metadata.script;

import kd.bos.metadata.AbstractDesignMeta;

/**
 * Stand-in for the host platform's design of a script (KSC): its row of bos_devportal_script,
 * whose "context" holds the script's source.
 */
public class DesignScriptMeta extends AbstractDesignMeta {

    public long getVersion() {
        return millis("version");
    }

    @Override
    public String getEntityName() {
        return "bos_devportal_script";
    }
}
