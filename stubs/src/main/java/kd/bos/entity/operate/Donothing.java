package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Stand-in for the host platform's operation that does nothing itself, leaving the work to the plugins. */
public class Donothing extends FormOperate {

    public Donothing(String operateKey) {
        super(operateKey);
    }
}
