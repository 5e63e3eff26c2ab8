/**
 * Runs one file download through a Loader and acts as its callback: start builds and starts a
 * Loader for url and savePath, and onComplete passes the success flag and then a finish signal to
 * the owner screen's listener. Received data is ignored, and release drops each reference and
 * releases the loader.
 */
public final class DownloadTask implements Callback {
	// 下载地址
	private String url;
	
	// 存储路径
	private String savePath;
	
	// 下载加载器
	private Loader task = null;
	
	// 所属游戏画面
	private GameEngine owner;
	
	public DownloadTask(GameEngine owner, String url, String savePath) {
		this.url = url;
		this.savePath = savePath;
		this.owner = owner;
	}
	
	// 开始下载
	public final void start() {
		task = new Loader(url, savePath, this);
		task.start();
	}
	
	public final void release() {
		url = null;
		savePath = null;
		owner = null;
		
		// 下载加载器
		if (task != null) {
			task.release();
			task = null;
		}
		
		System.gc();
	}
	
	public final void onComplete(boolean success) {
		owner.getScreen().getListener().onResult(success);
		owner.getScreen().getListener().onFinish();
	}
	
	public final void onData(byte[] data) {
		// 不处理数据
	}
}
