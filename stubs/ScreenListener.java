// Stand-in for the operator wrapper library's screen listener (the real library cannot be had).
public interface ScreenListener {
	void onResult(boolean success);

	void onFinish();
}
