/*
 * Text listener that copies each new value into one of the owner's input fields by mode: 1 goes to
 * inputText, 2 to secondInput, and any other value, including 0, to thirdInput.
 */
package app.ui;

public final class FieldTextSetter implements TextInputListener {
    public final int mode;
    public final MainScreen owner;

    public FieldTextSetter(MainScreen owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onTextChanged(String value) {
        switch (mode) {
            case 1:
                owner.inputText = value;
                break;
            case 2:
                owner.secondInput = value;
                break;
            default:
                owner.thirdInput = value;
                break;
        }
    }
}
