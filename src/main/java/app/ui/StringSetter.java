package app.ui;

public final class StringSetter implements StringConsumer {
    public final int kind;
    public final ConnectionsActivity owner;

    public StringSetter(ConnectionsActivity connectionsActivity, int i) {
        this.kind = i;
        this.owner = connectionsActivity;
    }

    @Override // ui.StringConsumer
    public void accept(String str) {
        // kind 1 writes title and 2 writes subtitle. Any other value, including 0, writes summary.
        switch (this.kind) {
            case 1:
                this.owner.title = str;
                break;
            case 2:
                this.owner.subtitle = str;
                break;
            default:
                this.owner.summary = str;
                break;
        }
    }
}
