package kd.bos.dataentity.entity;

/** Stand-in of the platform's data entity base: the root of DynamicObject. */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
