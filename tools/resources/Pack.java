import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the packed archives that GameCanvas.openArchive and readEntry read: a 16-bit entry
 * count, then one 32-bit offset per entry counted from the end of that header, then the entries.
 * readEntry sizes an entry by the next offset, so the last offset is an end marker that the count
 * includes. Every number is little-endian.
 */
final class Pack {

    private final ByteArrayOutputStream[] entries;

    Pack(int count) {
        entries = new ByteArrayOutputStream[count];
        for (int i = 0; i < count; i++)
            entries[i] = new ByteArrayOutputStream();
    }

    /** The entry's bytes, for the table and sprite writers below. */
    ByteArrayOutputStream entry(int index) {
        return entries[index];
    }

    Pack bytes(int index, byte[] data) {
        entries[index].write(data, 0, data.length);
        return this;
    }

    void write(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, entries.length + 1);
        int offset = 0;
        for (int i = 0; i <= entries.length; i++) {
            i32(out, offset);
            if (i < entries.length)
                offset += entries[i].size();
        }
        for (int i = 0; i < entries.length; i++)
            entries[i].writeTo(out);
        FileOutputStream file = new FileOutputStream(path);
        out.writeTo(file);
        file.close();
    }

    static void u8(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
    }

    static void u16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }

    static void i32(ByteArrayOutputStream out, int value) {
        u16(out, value);
        u16(out, value >> 16);
    }

    /** readByteArray: a 16-bit length, then the bytes. */
    static void byteArray(ByteArrayOutputStream out, byte[] data) {
        u16(out, data.length);
        out.write(data, 0, data.length);
    }

    /** readShortArray: a 16-bit count, then the shorts. */
    static void shortArray(ByteArrayOutputStream out, short[] data) {
        u16(out, data.length);
        for (int i = 0; i < data.length; i++)
            u16(out, data[i]);
    }

    /** readByteArrays: an 8-bit row count, then each row as readByteArray reads it. */
    static void byteArrays(ByteArrayOutputStream out, byte[][] rows) {
        u8(out, rows.length);
        for (int i = 0; i < rows.length; i++)
            byteArray(out, rows[i]);
    }

    /** readShortArrays: an 8-bit row count, then each row as readShortArray reads it. */
    static void shortArrays(ByteArrayOutputStream out, short[][] rows) {
        u8(out, rows.length);
        for (int i = 0; i < rows.length; i++)
            shortArray(out, rows[i]);
    }

    /** readIntArrays: an 8-bit row count, then each row as a 16-bit count and 32-bit ints. */
    static void intArrays(ByteArrayOutputStream out, int[][] rows) {
        u8(out, rows.length);
        for (int i = 0; i < rows.length; i++) {
            u16(out, rows[i].length);
            for (int j = 0; j < rows[i].length; j++)
                i32(out, rows[i][j]);
        }
    }

    /**
     * A string bank for loadStrings: UTF-8 strings, each ended by a zero byte. The last one needs
     * its terminator too: getString ends string i at offset i + 1, and loadStrings leaves the
     * offset after the last terminator-ended string unset (0), so an unterminated last string
     * reads as a negative length (NegativeArraySizeException).
     */
    static byte[] strings(String[] texts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < texts.length; i++) {
            byte[] utf8 = texts[i].getBytes("UTF-8");
            out.write(utf8, 0, utf8.length);
            out.write(0);
        }
        return out.toByteArray();
    }
}
