import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it starts the one GameScreen and serves it the resources of the jar (one file per
 * resource id), the records and settings kept in a RecordStore, and the texts of the chosen
 * language.
 */
public class ResourceLoader extends MIDlet {
    /** The record that keeps the settings; slot 0 holds the progress and slot 4 the language. */
    private static final int SETTINGS_SLOT = 1;

    public static Thread mainThread;
    private static Random random = new Random();
    private static int packedType;

    public boolean musicEnabled;
    public boolean soundEnabled;
    public boolean vibrationEnabled;

    private GameScreen screen;
    private RecordStore store;
    private byte[] settings;
    private String[] texts = new String[0];

    protected void startApp() {
        if (screen == null) {
            byte[] language = readRecord(4);
            short[] codes = readShortArray(205);
            int index = language == null ? 0 : language[0];
            loadLanguage(new String(new char[] { (char) (codes[index] >> 8 & 0xff), (char) (codes[index] & 0xff) }));
            try {
                screen = new GameScreen(this);
            } catch (IOException e) {
                notifyDestroyed();
                return;
            }
            Display.getDisplay(this).setCurrent(screen);
        }
        screen.startThread();
    }

    protected void pauseApp() {
        GameScreen.stopThread();
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopThread();
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
        }
        notifyDestroyed();
    }

    /** Seeds the generator behind randomInt from the clock times n. */
    public static void seedRandom(int n) {
        random = new Random(System.currentTimeMillis() * n);
    }

    /** Reads the kept settings before the game uses them. */
    public void loadSettings() {
        settings = readRecord(SETTINGS_SLOT);
        if (settings == null) {
            settings = new byte[16];
        }
        applySettings();
    }

    /** Ends a stretch of resource reading: what the reads held is given back. */
    public static void endLoading() {
        System.gc();
    }

    public static String resourceName(int id, String extension) {
        return "/" + id + "." + extension;
    }

    /** The bytes of a jar resource, or null when there is none. */
    public static byte[] readResource(String name) {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A packed resource (id.pak) is one type byte and the data. Returns the data, or null when the
     * id is not packed; lastPackedType tells the type of the last one read.
     */
    public static byte[] readPackedResource(int id) {
        byte[] packed = readResource(resourceName(id, "pak"));
        if (packed == null || packed.length == 0) {
            return null;
        }
        packedType = packed[0];
        byte[] data = new byte[packed.length - 1];
        System.arraycopy(packed, 1, data, 0, data.length);
        return data;
    }

    public static int lastPackedType() {
        return packedType;
    }

    /** The byte formats (images, palettes, fonts, the track stream) are id.bin. */
    public static DataInputStream openStream(int id) {
        InputStream in = ResourceLoader.class.getResourceAsStream(resourceName(id, "bin"));
        return in == null ? null : new DataInputStream(in);
    }

    public static void skip(DataInputStream in, int count) throws IOException {
        while (count > 0) {
            int n = (int) in.skip(count);
            if (n <= 0) {
                throw new IOException("end of resource");
            }
            count -= n;
        }
    }

    public static Image readImage(int id) throws IOException {
        return Image.createImage(resourceName(id, "png"));
    }

    /** A table is id.txt, numbers apart by white space or commas. */
    public static int[] readIntArray(int id) {
        return numbers(readResource(resourceName(id, "txt")));
    }

    private static int[] numbers(byte[] text) {
        Vector numbers = new Vector();
        int value = 0;
        int sign = 1;
        boolean inNumber = false;
        for (int i = 0; text != null && i <= text.length; i++) {
            int c = i < text.length ? text[i] : ' ';
            if (c == '-' && !inNumber) {
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                inNumber = true;
            } else {
                if (inNumber) {
                    numbers.addElement(new Integer(sign * value));
                }
                value = 0;
                sign = 1;
                inNumber = false;
            }
        }
        int[] table = new int[numbers.size()];
        for (int i = 0; i < table.length; i++) {
            table[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        return table;
    }

    public static short[] readShortArray(int id) {
        int[] values = readIntArray(id);
        short[] table = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            table[i] = (short) values[i];
        }
        return table;
    }

    /** A byte table is id.txt like the others; a byte format without one is read as id.bin. */
    public static byte[] readByteArray(int id) {
        byte[] text = readResource(resourceName(id, "txt"));
        if (text == null) {
            return readResource(resourceName(id, "bin"));
        }
        int[] values = numbers(text);
        byte[] table = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            table[i] = (byte) values[i];
        }
        return table;
    }

    /** Splits a text at its line breaks. */
    public static String[] readLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) != -1) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** 0 to n - 1. */
    public static int randomInt(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * The slip angle of velocity a across velocity b, in the game's angle units (262144 a turn):
     * the arctangent of a / b, within a quarter turn either way.
     */
    public static int arctan(long a, long b) {
        long ratio = (a << 16) / b;
        boolean steep = ratio > 65536 || ratio < -65536;
        if (steep) {
            ratio = (1L << 32) / ratio;
        }
        // atan(x) is about x * pi/4 + 0.273 * x * (1 - |x|) for |x| up to 1, here with 65536
        // as one and the result in angle units (pi/4 is 32768, 0.273 rad is 11390).
        long angle = (ratio >> 1) + (11390 * ratio * (65536 - Math.abs(ratio)) >> 32);
        if (steep) {
            angle = (ratio > 0 ? 65536 : -65536) - angle;
        }
        return (int) angle;
    }

    /** Texts are one a line in /code.txt, each line its id, a space and the text ("\n" breaks). */
    public void loadLanguage(String code) {
        byte[] data = readResource("/" + code + ".txt");
        if (data == null) {
            return;
        }
        String[] lines;
        try {
            lines = readLines(new String(data, "UTF-8"));
        } catch (IOException e) {
            return;
        }
        String[] loaded = new String[0];
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            if (space <= 0) {
                continue;
            }
            int id = Integer.parseInt(lines[i].substring(0, space));
            if (id >= loaded.length) {
                String[] grown = new String[id + 64];
                System.arraycopy(loaded, 0, grown, 0, loaded.length);
                loaded = grown;
            }
            String text = lines[i].substring(space + 1);
            int escape;
            while ((escape = text.indexOf("\\n")) != -1) {
                text = text.substring(0, escape) + "\n" + text.substring(escape + 2);
            }
            loaded[id] = text;
        }
        texts = loaded;
    }

    /** The text of this id in the chosen language, or null when it has none. */
    public String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    private RecordStore openStore() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("game", true);
        }
        return store;
    }

    /** The record of this slot, or null when it was never written. */
    public byte[] readRecord(int slot) {
        try {
            RecordStore records = openStore();
            if (slot + 1 >= records.getNextRecordID()) {
                return null;
            }
            return records.getRecord(slot + 1);
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps data in this slot; close lets the store go once it is written. */
    public void writeRecord(int slot, byte[] data, boolean close) {
        try {
            RecordStore records = openStore();
            while (records.getNextRecordID() <= slot + 1) {
                records.addRecord(null, 0, 0);
            }
            records.setRecord(slot + 1, data, 0, data.length);
            if (close) {
                records.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
        }
    }

    /** Settings: 1 music, 2 vibration, 3 sound, 4 volume. */
    public int getSetting(int index) {
        return settings[index];
    }

    public void setSetting(int index, int value) {
        settings[index] = (byte) value;
        applySettings();
        writeRecord(SETTINGS_SLOT, settings, false);
    }

    private void applySettings() {
        musicEnabled = settings[1] != 0;
        vibrationEnabled = settings[2] != 0;
        soundEnabled = settings[3] != 0;
    }
}
