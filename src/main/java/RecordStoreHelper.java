/*
 * Static wrappers over the MIDP record store. Each one opens the named store, performs one read,
 * overwrite or first write, and closes the store in a finally block. The methods are synchronized
 * because they share the static store field. Store failures go to the given logger and are
 * swallowed, so callers see only a null result or no effect.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreHelper {

	private static RecordStore store = null;

	private RecordStoreHelper() {
	}

	public static synchronized byte[] readRecord(String id, boolean create, int recordId, GameEngine logger) {
		byte[] data = null;

		try {

			store = RecordStore.openRecordStore(id, create);
			try {
				// A record id that does not exist throws InvalidRecordIDException, a
				// RecordStoreException, so it is logged and null is returned.
				if ((store != null) && (store.getNumRecords() > 0)) {
					data = store.getRecord(recordId);
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}

		} catch (RecordStoreFullException _e) {
			logger.logError("error: full rms 2");
		} catch (RecordStoreNotFoundException _e) {
			logger.logError("error: not found rms 2");
		} catch (RecordStoreException _e) {
			logger.logError("error: rms 2");
		}

		return data;

	}

	public static synchronized void writeRecord(String id, boolean create, int recordId, byte[] data, GameEngine logger) {

		try {
			store = RecordStore.openRecordStore(id, create);
			try {
				// Only overwrites an existing record; on an empty store nothing is written.
				if ((data != null) && (store != null) && (store.getNumRecords() > 0)) {
					store.setRecord(recordId, data, 0, data.length);
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}

		} catch (RecordStoreFullException _e) {
			logger.logError("error: full rms 2");
		} catch (RecordStoreNotFoundException _e) {
			logger.logError("error: not found rms 2");
		} catch (RecordStoreException _e) {
			logger.logError("error: rms 2");
		}

	}

	public static synchronized void appendRecord(String id, boolean create, byte[] data, GameEngine logger) {

		try {

			store = RecordStore.openRecordStore(id, create);
			try {
				// Writes only into an empty store, creating the first record once; later updates
				// must use writeRecord.
				if ((data != null) && (store != null) && (store.getNumRecords() == 0)) {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}

		} catch (RecordStoreFullException _e) {
			logger.logError("error: full rms 2");
		} catch (RecordStoreNotFoundException _e) {
			logger.logError("error: not found rms 2");
		} catch (RecordStoreException _e) {
			logger.logError("error: rms 2");
		}

	}

	public static boolean isAvailable(String name) {
		return true;
	}
}
