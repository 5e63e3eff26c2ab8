// Stand-in for the operator wrapper library's Loader (the real library cannot be had):
// fetches the URL on its own thread and keeps the bytes as record 1 of the record store
// named by the save path.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public class Loader implements Runnable {
	private String url;
	private String savePath;
	private Callback callback;
	private HttpConnection connection;
	private volatile boolean stopped;

	public Loader(String url, String savePath, Callback callback) {
		this.url = url;
		this.savePath = savePath;
		this.callback = callback;
	}

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		boolean ok = false;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				in = connection.openInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while (!stopped && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				byte[] data = out.toByteArray();
				Callback cb = callback;
				if (!stopped && cb != null) {
					cb.onData(data);
					save(data);
					ok = true;
				}
			}
		} catch (Exception e) {
			System.err.println("wrapper: download failed: " + e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
		Callback cb = callback;
		if (!stopped && cb != null) {
			cb.onComplete(ok);
		}
	}

	private void save(byte[] data) throws Exception {
		try {
			RecordStore.deleteRecordStore(savePath);
		} catch (Exception e) {
		}
		RecordStore store = RecordStore.openRecordStore(savePath, true);
		try {
			store.addRecord(data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	public void release() {
		stopped = true;
		callback = null;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}
}
