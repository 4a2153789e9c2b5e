/*
 * Keeps one byte array as record 1 of a named record store, opening the store for each call and
 * closing it again before returning.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

    private RecordStorage() {
    }

    public static boolean write(String storeName, byte[] data) {
        return writeRecord(storeName, data);
    }

    /**
     * Returns record 1 of the store, or null when the store or the record is missing.
     */
    public static byte[] read(String storeName) {
        RecordStore recordStore = null;
        try {
            // Passing false means a missing store throws a RecordStoreException subclass instead
            // of being created, and read then returns null.
            recordStore = RecordStore.openRecordStore(storeName, false);
            return recordStore.getRecord(1);
        } catch (RecordStoreException exc) {
            return null;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static boolean writeRecord(String storeName, byte[] data) {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                recordStore.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException invalid) {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException exc) {
            // Any other store failure, including one in addRecord, reports false.
            success = false;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
        return success;
    }
}
