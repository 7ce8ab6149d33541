package kd.bos.dataentity;

/** Stand-in of the platform's holder of one value. */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public void setValue(T value) {
        this.value = value;
    }
}
