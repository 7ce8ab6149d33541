package kd.bos.metadata.form.control;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/** Stand-in of the platform's entry column design: a field shown in a column; at runtime its editor. */
public class EntryFieldAp extends ControlAp {
    public void setField(TextField field) {
    }

    @Override
    public void buildRuntime(List<Control> controls) {
        TextEdit edit = new TextEdit();
        edit.setKey(getKey());
        controls.add(edit);
    }
}
