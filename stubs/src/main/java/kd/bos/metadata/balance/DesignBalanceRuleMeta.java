package kd.bos.metadata.balance;

import kd.bos.metadata.AbstractDesignMeta;

/**
 * Stand-in for the host platform's design of a balance update rule: its row of
 * bal_balanceupdaterule, whose version is the time it was last changed ("modifytime").
 */
public class DesignBalanceRuleMeta extends AbstractDesignMeta {

    public long getVersion() {
        return millis("modifytime");
    }

    @Override
    public String getEntityName() {
        return "bal_balanceupdaterule";
    }
}
