package kd.bos.form.control;

/** Stand-in of the platform's label: its text is recorded on the view. */
public class Label extends Control {
    public void setText(String text) {
        record("text", text);
    }
}
