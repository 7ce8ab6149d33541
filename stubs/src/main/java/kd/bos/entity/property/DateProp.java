package kd.bos.entity.property;

/** Stand-in of the platform's date field property. */
public class DateProp extends FieldProp {
    public DateProp(String name) {
        super(name, java.util.Date.class);
    }
}
