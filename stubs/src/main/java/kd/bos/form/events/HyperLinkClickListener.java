package kd.bos.form.events;

/** Stand-in of the platform's hyperlink listener. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
