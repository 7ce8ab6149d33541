package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Stand-in of the platform's save operation: the form's data is saved to the store. */
public class Save extends FormOperate {
}
