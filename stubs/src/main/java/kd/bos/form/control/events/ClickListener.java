package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the platform's click listener. */
public interface ClickListener {
    default void click(EventObject evt) {
    }
}
