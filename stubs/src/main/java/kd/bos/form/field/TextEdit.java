package kd.bos.form.field;

/** Stand-in of the platform's text field editor. */
public class TextEdit extends FieldEdit {
}
