package kd.bos.dataentity.entity;

/** Stand-in of the platform's data entity base: the root of DynamicObject. */
public abstract class DataEntityBase {
    public abstract kd.bos.dataentity.metadata.IDataEntityType getDataEntityType();

    public abstract Object getPkValue();
}
