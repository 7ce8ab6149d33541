package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the platform's combo item: caption and value. */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
