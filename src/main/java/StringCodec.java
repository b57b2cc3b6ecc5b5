/**
 * Text form of the protocol's CDATA bytes: Base64, which holds neither ']' nor ','.
 */
public class StringCodec {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        // Four characters for every started group of three bytes, e.g. 5 bytes give 8.
        StringBuffer out = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // Packs up to three bytes into 24 bits. Missing bytes are zeros, and their characters
            // become '='. One byte 0x4D gives "TQ==".
            int b = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                b |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                b |= data[i + 2] & 0xff;
            }
            out.append(ALPHABET.charAt((b >> 18) & 0x3f));
            out.append(ALPHABET.charAt((b >> 12) & 0x3f));
            out.append(i + 1 < data.length ? ALPHABET.charAt((b >> 6) & 0x3f) : '=');
            out.append(i + 2 < data.length ? ALPHABET.charAt(b & 0x3f) : '=');
        }
        return out.toString();
    }

    public static byte[] decode(String text) {
        int bits = 0;
        int count = 0;
        int length = 0;
        // An upper bound on the size: the result is trimmed to length below.
        byte[] out = new byte[text.length() * 3 / 4];
        for (int i = 0; i < text.length(); i++) {
            int v = ALPHABET.indexOf(text.charAt(i));
            if (v < 0) {
                continue; // padding or whitespace
            }
            // High bits that overflow the int do not matter, because each byte is taken from the
            // lowest count+8 bits.
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[length++] = (byte) (bits >> count);
            }
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }
}
