package kd.bos.form.field.events;

/** Stand-in of the platform's listener before a reference's detail opens. */
public interface BeforeF7ViewDetailListener {
    void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
