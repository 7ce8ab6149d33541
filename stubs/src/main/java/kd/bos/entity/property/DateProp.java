package kd.bos.entity.property;

/** Stand-in of the platform's date field property. */
public class DateProp extends FieldProp {
    public DateProp(String name) {
        super(name, java.util.Date.class);
    }

    protected DateProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
