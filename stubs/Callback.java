// Stand-in for the operator wrapper library's Callback (the real library cannot be had).
public interface Callback {
	void onComplete(boolean success);

	void onData(byte[] data);
}
