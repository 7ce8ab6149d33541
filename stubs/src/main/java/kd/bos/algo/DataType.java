package kd.bos.algo;

/** Stand-in of the platform's column data type: the Java type of its values. */
public class DataType {
    private final Class<?> javaType;

    public DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
}
