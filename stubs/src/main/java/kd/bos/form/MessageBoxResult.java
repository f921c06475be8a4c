package kd.bos.form;

/** Stand-in for the host platform's answers to a message box, each with its button id. */
public enum MessageBoxResult {
    Yes(6), No(7), OK(1), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
