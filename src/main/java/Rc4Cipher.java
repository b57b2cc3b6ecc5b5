/**
 * Rc4Cipher
 */
public class Rc4Cipher {

    /** Variable <code>i</code> first index of the cipher state */
    private int i = 0;

    /** Variable <code>j</code> second index of the cipher state */
    private int j = 0;

    /** Variable <code>sBox</code> work buffer */
    private int sBox[] = new int[256];

    /** Variable <code>keyBox</code> initial scrambled state */
    private int keyBox[] = new int[256];

    /** Variable <code>seedBytes</code> first key part as bytes */
    public final static byte [] seedBytes = { 0x00, 0x00, 0x00, 0x00 }; 

    /** Variable <code>seedBytesAlt</code> second key part as bytes */
    public final static byte [] seedBytesAlt = { 0x00, 0x00, 0x00, 0x00 };

    /** Variable <code>seedInts</code> first key part */
    public final static int [] seedInts = { 0x00, 0x00, 0x00, 0x00 };

    /** Variable <code>seedIntsAlt</code> second key part */
    public final static int [] seedIntsAlt  = { 0x00, 0x00, 0x00, 0x00 };

    /**
     * Method <code>Rc4Cipher</code>
     *
     */
    public Rc4Cipher() {

        initState();
    }

    /**
     * Method <code>fillSeed</code> fills the array with the two key
     * parts in turn.
     * 
     * @param seedArray an <code>int[]</code> value
     */
   private void fillSeed(int[] seedArray) {

        int currentSize = 0;
        int nextSize;

        while (true) {

            // Last and possibly incomplete copy of the first part
            if (seedArray.length - currentSize <= seedInts.length) {
                System.arraycopy(seedInts,
                                 0, seedArray,
                                 currentSize,
                                 seedArray.length - currentSize);
                return;
            }

            System.arraycopy(seedInts,
                             0,
                             seedArray, currentSize, seedInts.length);

            // Advance the array
            nextSize = currentSize + seedInts.length;

            if (seedArray.length - nextSize <= seedIntsAlt.length) {
                break;
            }

            System.arraycopy(seedIntsAlt,
                             0,
                             seedArray,
                             nextSize,
                             seedIntsAlt.length);

            // Advance the array
            currentSize = nextSize + seedIntsAlt.length;
        }

        // Last and possibly incomplete copy of the second part
        System.arraycopy(seedIntsAlt,
                         0, seedArray,
                         nextSize,
                         seedArray.length - nextSize);
    }

    /**
     * Method <code>initState</code>
     *
     */
    private void initState() {
        int[] seed = new int[keyBox.length];

        // Initialise keyBox
        for (int i = 0; i < keyBox.length; i++) {

            keyBox[i] = i;
        }
        fillSeed(seed);

        // Scramble keyBox
        int j = 0;
        for (int i = 0; i < keyBox.length; i++) {

           j = (j + keyBox[i] + seed[i]) % 256;
           int tmp = keyBox[i];
           keyBox[i] = keyBox[j];
           keyBox[j] = tmp;
        }
     }

    /**
     * Method <code>copyKeyBox</code>
     *
     */
    private final void copyKeyBox() {
    
        System.arraycopy(keyBox,0,sBox,0,keyBox.length);
    }

    /**
     * Method <code>reset</code>
     *
     */
    public void reset() {
        i = 0;
        j = 0;
        copyKeyBox();
    }

    /**
     * Method <code>crypt</code>
     * 
     * @param buffer a <code>byte[]</code> value
     * @param copy a <code>boolean</code> value, crypt a copy of the buffer
     * @return a <code>byte[]</code> value
     */
    public final byte[] crypt(byte buffer[], boolean copy) {

        return crypt(buffer, buffer.length, copy);
    }

    /**
     * Method <code>crypt</code>
     * 
     * @param buffer a <code>byte[]</code> value
     * @param len an <code>int</code> value
     * @param copy a <code>boolean</code> value, crypt a copy of the buffer
     * @return a <code>byte[]</code> value
     */
    public final byte[] crypt(byte buffer[], int len, boolean copy) {

        int k = 0;
        int tmp = 0;  

        if (copy) {

            byte[] result = new byte[len];

            // Use a copy of the uncrypted data
            System.arraycopy(buffer,0,result,0,len);

            for (int n = 0; n < len; n++) {

                i = (i + 1) % 256;
                j = (j + sBox[i]) % 256;

                tmp = sBox[j];
                sBox[j] = sBox[i];
                sBox[i] = tmp;

                k = (sBox[i] + sBox[j]) % 256;
                result[n] ^= (byte) k;
            }
            return result;
        }
        else {
            // Crypt in place
            for (int n = 0; n < len; n++) {

                i = (i + 1) % 256;
                j = (j + sBox[i]) % 256;

                tmp = sBox[j];
                sBox[j] = sBox[i];
                sBox[i] = tmp;

                k = (sBox[i] + sBox[j]) % 256;
                buffer[n] ^= (byte) k;
            }
            return buffer;
        }
    } 

    /**
     * Method <code>checksum</code>
     * 
     * @param data a <code>String</code> value
     * @return a <code>int</code> value
     */
    public int checksum(String data) {

        int sum = 0;
        reset();        
        for (int n = 0; n < data.length(); n++) {
                i = (i + 1) % 256;
                j = (j + sBox[i]) % 256;

                int tmp = sBox[j];
                sBox[j] = sBox[i];
                sBox[i] = tmp;

                int k = (sBox[i] + sBox[j]) % 256;
                sum = sum + (byte) ((data.charAt(n)) ^ k);
            }
            return (~sum);
    }
}
