package by.telsara.minimarket.authentication;

import java.math.BigInteger;
import java.security.MessageDigest;

public class ParseComServerAuthenticate {

    /**
     * MD5 of the string's UTF-8 bytes as 32 lowercase hex digits, the form the server's stamps
     * have; "" when it cannot be computed.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
