package app.ui;

import ui.ConnectionsActivity;

public final class StringSetter implements ResultCallback {
    public final int kind;
    public final ConnectionsActivity owner;

    public StringSetter(ConnectionsActivity connectionsActivity, int i) {
        this.kind = i;
        this.owner = connectionsActivity;
    }

    @Override // ui.StringConsumer
    public void accept(String str) {
        // kind 1 writes the username and 2 the password. Any other value, including 0, writes the
        // password confirmation.
        switch (this.kind) {
            case 1:
                this.owner.usernameInput = str;
                break;
            case 2:
                this.owner.passwordInput = str;
                break;
            default:
                this.owner.passwordConfirmInput = str;
                break;
        }
    }
}
