// Stand-in for the RC4 library class net.clarenceho.crypto.RC4, over the JDK's ARCFOUR cipher.
package net.clarenceho.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for net.clarenceho.crypto.RC4 (a small RC4 library), handing on to the JDK's "ARCFOUR"
 * cipher. Each instance starts a new keystream that continues across calls; RC4 is symmetric, so
 * the same calls encrypt and decrypt.
 */
public class RC4 {

    private final Cipher cipher;

    public RC4(byte[] key) {
        try {
            cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] rc4(byte[] data) {
        byte[] ret = cipher.update(data);
        // Cipher.update gives null for empty input
        return ret == null ? new byte[0] : ret;
    }

    public void rc4(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (n > 0) {
                out.write(cipher.update(buf, 0, n));
            }
        }
    }
}
