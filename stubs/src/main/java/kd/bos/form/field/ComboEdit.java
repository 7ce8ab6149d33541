package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

/** Stand-in of the platform's combo editor: its items are recorded on the view. */
public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        record("items", items.stream().map(ComboItem::toString).collect(Collectors.toList()));
    }
}
