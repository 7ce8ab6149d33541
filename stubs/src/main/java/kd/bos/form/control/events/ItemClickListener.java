package kd.bos.form.control.events;

/** Stand-in of the platform's toolbar item listener. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
