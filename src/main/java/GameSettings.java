import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameSettings {

    public static final Object ON_VALUE  = "on";
    public static final Object OFF_VALUE = "off";

    private static Object[] values = new Object[15];

    static {
        String[] NAMES = new String[] {
            null, null, null, null, null, null,
            "game.bizarro.mode", "game.show.3D", "game.3D.use.mascot", "runtime.show.mem",
            "music.force.qcp", null, "debug.show.load.text", "debug.pp"
        };

        values[6] = OFF_VALUE;
        values[7] = OFF_VALUE;
        values[8] = OFF_VALUE;
        values[9] = OFF_VALUE;
        values[10] = OFF_VALUE;
        values[12] = OFF_VALUE;
        values[14] = ON_VALUE;
    }

    public static boolean isEnabled(int index) {
        return ON_VALUE.equals(values[index]);
    }

    public static void setValue(int index, Object value) {
        values[index] = value;
    }

    public static Object getValue(int index) {
        return values[index];
    }

    public static void clearValue(int index) {
        values[index] = null;
    }

    public static void save(DataOutputStream dos) {
        try {
            for (int i = 0; i < 15; i++) {
                dos.writeBoolean(isEnabled(i));
            }
        } catch (Exception ex) {
            return;
        }
    }

    public static void load(DataInputStream dis) {
        try {
            for (int i = 0; i < 15; i++) {
                if (dis.readBoolean()) {
                    values[i] = ON_VALUE;
                } else {
                    values[i] = OFF_VALUE;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

}
