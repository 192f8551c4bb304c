/*
 * Feeds a file to MD5 in 8192-byte chunks and returns the digest as hex; read failures and a
 * missing MD5 provider both end as IOException.
 */
package by.telsara.minimarket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's bytes as 32 lowercase hex digits, the form the server sends.
 */
public class MD5 {

    public static String getFileMD5String(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        // Signum 1 keeps the number positive, and %032x restores the leading zero digits
        // BigInteger drops, so the result is always 32 characters.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }
}
