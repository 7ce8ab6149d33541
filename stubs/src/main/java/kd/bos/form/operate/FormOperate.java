package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Stand-in of the platform's form operation: its key, type and options. */
public class FormOperate {
    private String operateKey;
    private OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
