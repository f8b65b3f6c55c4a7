public final class PngPaletteEmbedder {

    private static final byte[] pngHeader = new byte[] {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
        0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 
        0, 0, 0, 0, 1, 3, 0, 0, 0
    };

    private static final byte[] paletteTag = new byte[] {
        80, 76, 84, 69
    };

    private static final byte[] trailerBytes = new byte[] {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
        96, -126
    };

    private static int[] crcTable = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            int bit = 8;
            while (--bit >= 0) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc = crc >>> 1;
                }
            }

            crcTable[i] = crc;
        }
    }

    public static byte[] embedPayload(byte[] bytes, int seed, int key) {
        try {
            if (bytes == null) {
                return null;
            }

            int paletteOffset = 0;
            int mask = seed ^ ~key;

            for (int pos = pngHeader.length; pos < bytes.length; pos++) {

                if (pos + 4 > bytes.length - trailerBytes.length) {
                    throw new Exception("PLTE chunk not found!");
                }

                if (bytes[pos] == paletteTag[0] 
                    && bytes[pos + 1] == paletteTag[1] 
                    && bytes[pos + 2] == paletteTag[2] 
                    && bytes[pos + 3] == paletteTag[3]) {

                    paletteOffset = pos;
                    break;
                }
            }

            int lenPos = paletteOffset - 4;
            int paletteLength = (
                ((bytes[lenPos++] & 255) << 24)
                | ((bytes[lenPos++] & 255) << 16) 
                | ((bytes[lenPos++] & 255) << 8) 
                | (bytes[lenPos] & 255)
            ) / 3;

            int colorOffset = paletteOffset;
            colorOffset += 4;

            // Rewrites every RGB palette entry in place with the masked colour.
            for (int i = 0; i < paletteLength; i++) {
                int p = colorOffset;
                int color = (
                    ((bytes[p++] & 255) << 16)  
                    | ((bytes[p++] & 255) << 8) 
                    | (bytes[p] & 255) | mask
                ) ^ ~key;

                p = colorOffset;
                bytes[p++] = (byte) (color >> 16);
                bytes[p++] = (byte) (color >> 8);
                bytes[p] = (byte) color;

                colorOffset += 3;
            }

            // The chunk CRC covers the type tag and the palette data.
            long crc = crc32(bytes, paletteOffset, paletteLength * 3 + 4);

            int p = colorOffset;
            bytes[p++] = (byte) (int) (crc >> 24);
            bytes[p++] = (byte) (int) (crc >> 16);
            bytes[p++] = (byte) (int) (crc >>  8); 
            bytes[p] = (byte) (int) crc;
            return bytes;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static long crc32(byte[] bytes, int offset, int length) {
        int crc = -1;
        length--;

        while (length >= 0) {
            crc = crcTable[(crc ^ bytes[offset++]) & 255] ^ crc >>> 8;
            length--;
        }

        return ~crc & 4294967295L;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
