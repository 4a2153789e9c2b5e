/*
 * Keeps the player's coins, lives, difficulty, top score and sound and vibrate settings in static
 * fields, and persists them as record 1 of the record store named date. openStore has to run
 * first. saveData overwrites the record with the fields, and loadData reads them back in the same
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameData {

    /**
     * Null until openStore succeeds; until then the other methods fail into their own catch
     * blocks.
     */
    private static RecordStore store = null;
    public static int coins = 0;
    public static int lives = 0;
    public static byte difficulty = 0;
    public static int topScore = 0;
    public static byte soundOn = 1;
    public static byte vibrate = 0;
    /**
     * Number of the next reward picture, 1 to 24; picture 1 is bundled. Not part of the record.
     */
    public static int picNumber = 1;
    /**
     * 0 until a picture has been bought, then 1; picks the text of the picture dialog.
     */
    public static byte loadState = 0;

    public static void openStore() {
        try {
            store = RecordStore.openRecordStore("date", true);
            // A new store gets a one-byte placeholder, so that record 1, the first ID a store
            // hands out, exists for the setRecord call in saveData.
            if (getRecordCount(store) <= 0) {
                byte[] empty = new byte[1];
                store.addRecord(empty, 0, empty.length);
            }
        } catch (Exception e) {
            System.out.println("Error in init rms " + e);
        }
    }

    public static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("can not close Rms");
        }
    }

    private static int getRecordCount(RecordStore recordStore) throws RecordStoreException {
        return recordStore.getNumRecords();
    }

    public static void saveData() {
        try {
            // Layout: int coins, int lives, byte difficulty, int topScore, byte soundOn, byte
            // vibrate, 15 bytes in all. loadData reads the same order.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream oos = new DataOutputStream(bos);
            oos.writeInt(coins);
            oos.writeInt(lives);
            oos.writeByte(difficulty);
            oos.writeInt(topScore);
            oos.writeByte(soundOn);
            oos.writeByte(vibrate);
            oos.close();
            byte[] buf = bos.toByteArray();
            // Writes only once the store holds a record, and always into record 1.
            if (getRecordCount(store) > 0) {
                store.setRecord(1, buf, 0, buf.length);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static void loadData() {
        try {
            DataInputStream ois = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The placeholder record has one byte, so on first run the first readInt fails and
            // every field keeps its default; a short record keeps the fields read before the
            // failure.
            try {
                coins = ois.readInt();
                lives = ois.readInt();
                difficulty = ois.readByte();
                topScore = ois.readInt();
                soundOn = ois.readByte();
                vibrate = ois.readByte();
            } catch (Exception ignored) {
            }
            ois.close();
        } catch (Exception e) {
        }
    }
}
