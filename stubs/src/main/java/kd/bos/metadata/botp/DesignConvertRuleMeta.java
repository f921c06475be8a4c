package kd.bos.metadata.botp;

import kd.bos.metadata.AbstractDesignMeta;

/**
 * Stand-in for the host platform's design of a bill conversion rule: its row of the database
 * table T_BOTP_ConvertRule (column names in lower case), whose version is "fversion".
 */
public class DesignConvertRuleMeta extends AbstractDesignMeta {

    public long getVersion() {
        return millis("fversion");
    }

    @Override
    public String getEntityName() {
        return "T_BOTP_ConvertRule";
    }

    @Override
    public String idKey() {
        return "fid";
    }
}
