/**
 * Actor with no behaviour of its own; onReset only allocates a 21-entry intState.
 */
public final class IdleState extends Actor {
    public final void onReset() {
        this.intState = new int[21];
    }
    public final void onStateChange() {}
}
