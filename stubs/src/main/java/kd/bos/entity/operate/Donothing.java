package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Stand-in of the platform's operation that only runs the plug-ins. */
public class Donothing extends FormOperate {
}
