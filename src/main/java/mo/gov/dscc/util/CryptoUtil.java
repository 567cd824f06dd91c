/*
 * Decrypts byte arrays and files with RC4, using one of two static keys: one for bus route files
 * and one for feature data.
 */
package mo.gov.dscc.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.clarenceho.crypto.RC4;

public class CryptoUtil {
    final static String ALGORITHM = "RC4";
    final static String ENCODING = "UTF-8";

    // RC4 keys (placeholders)
    public static byte[] busRouteKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static byte[] featuresKey = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Returns null when encryptedData is null. Otherwise the result comes from an RC4 object built
     * from key on each call.
     */
    public static byte[] decrypt(byte[] key, byte[] encryptedData) {
        byte[] retval = null;
        if (encryptedData == null) {
            retval = null;
        } else {
            // initialize Cipher
            RC4 rc4 = new RC4(key);
            retval = rc4.rc4(encryptedData);
        }

        return retval;
    }

    public static void decryptBusRoute(File in, File out) throws IOException {
        decryptFile(busRouteKey, in, out);
    }

    public static byte[] decryptFeatures(byte[] encryptedData) {
        return decrypt(featuresKey, encryptedData);
    }

    public static void decryptFeatures(File in, File out) throws IOException {
        decryptFile(featuresKey, in, out);
    }

    /**
     * Streams from in to out in one pass. Opening out creates the file or truncates an existing
     * one.
     */
    public static void decryptFile(byte[] key, File in, File out) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);

            RC4 rc4 = new RC4(key);
            rc4.rc4(fis, fos);
        } finally {
            // Close failures are ignored, so an error from the decryption itself, if any, is the
            // one that propagates.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

}
