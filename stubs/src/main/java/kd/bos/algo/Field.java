package kd.bos.algo;

/** Stand-in of the platform's query result column: its alias and data type. */
public class Field {
    private final String alias;
    private final DataType dataType;

    public Field(String alias, DataType dataType) {
        this.alias = alias;
        this.dataType = dataType;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }
}
