package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the host platform's base class of bill form plugins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
