import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saves the progress in the background: record 1 of the settings store, in the layout
 * that MainCanvas.loadSettings() reads.
 */
final class ProgressSaver implements Runnable {

    public final void run() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(11);
            out.writeInt(Strings.languageIndex);
            GameSettings.save(out);
            MainCanvas.achievements.save(out, false);
            out.writeInt(((Integer) GameSettings.getValue(2)).intValue());
            out.writeInt(((Integer) GameSettings.getValue(4)).intValue());
            out.writeBoolean(GameSettings.isEnabled(3));
            out.writeBoolean(GameSettings.isEnabled(5));
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore store = MainCanvas.settingsStore;
            synchronized (store) {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
            MathUtil.log("ProgressSaver: " + e);
        }
    }
}
