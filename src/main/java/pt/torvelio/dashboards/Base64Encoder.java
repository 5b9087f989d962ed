/*
 * Packs each group of three input bytes into a 24-bit value and emits four six-bit alphabet
 * characters per group. A short final group emits fewer characters and is followed by '=' padding.
 */
package pt.torvelio.dashboards;

// Standard Base64 encoder with '=' padding.
public class Base64Encoder
{
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static int[] ALPHABET_INDEX = new int[0x80];

    static {
        for (int i = 0; i < ALPHABET.length; i++)
            ALPHABET_INDEX[ALPHABET[i]] = i;
    }

    public static String encode(byte[] bytes) {
        StringBuilder data = new StringBuilder();
        int padding = 0;

        for (int i = 0; i < bytes.length; i += 3) {
            int value = ((bytes[i] & 0xFF) << 16) & 0xFFFFFF;
            if (i + 1 < bytes.length) {
                value |= (bytes[i + 1] & 0xFF) << 8;
            } else {
                padding++;
            }

            if (i + 2 < bytes.length) {
                value |= (bytes[i + 2] & 0xFF);
            } else {
                // Only the final group can lack bytes, so padding reaches 1 or 2 only there. For
                // example, the bytes of "Ma" give 0x4D6100, which yields the three characters
                // "TWE" and one '=', so "TWE=".
                padding++;
            }

            for (int j = 0; j < 4 - padding; j++) {
                // The mask keeps the top six bits of the 24-bit window, and the shift below moves
                // the next six bits into place.
                int c = (value & 0xFC0000) >> 18;
                data.append(ALPHABET[c]);
                value <<= 6;
            }
        }

        for (int i= 0; i< padding; i++)
            data.append("=");

        return data.toString();
    }
}
