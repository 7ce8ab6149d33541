package kd.bos.form;

/** Stand-in of the platform's message box answers. */
public enum MessageBoxResult {
    OK(1), Cancel(2), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
