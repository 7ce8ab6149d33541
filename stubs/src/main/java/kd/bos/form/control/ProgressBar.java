package kd.bos.form.control;

/** Stand-in of the platform's progress bar: its running state and percent are recorded on the view. */
public class ProgressBar extends Control {
    public void start() {
        record("running", true);
    }

    public void stop() {
        record("running", false);
    }
}
