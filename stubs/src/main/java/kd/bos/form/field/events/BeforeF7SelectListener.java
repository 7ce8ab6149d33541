package kd.bos.form.field.events;

/** Stand-in of the platform's reference picker listener. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
