package kd.bos.form;

/**
 * Stand-in for the host platform's button sets of a message box. The OK button of an OK/Cancel box
 * answers Yes (button id 6), as the platform's does.
 */
public enum MessageBoxOptions {
    OK(MessageBoxResult.OK),
    OKCancel(MessageBoxResult.Yes, MessageBoxResult.Cancel),
    YesNo(MessageBoxResult.Yes, MessageBoxResult.No);

    private final MessageBoxResult[] buttons;

    MessageBoxOptions(MessageBoxResult... buttons) {
        this.buttons = buttons;
    }

    /** Stand-in only: the answers the box offers. */
    public MessageBoxResult[] getButtons() {
        return buttons;
    }
}
