package net.myoji_yurai.util.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    // true only for a non-empty run of half-width digits 0-9
    public static boolean isNumber(String str) {
        // Null and "" are both false.
        if (str == null || str.length() == 0) {
            return false;
        }
        // Signs, decimal points and full-width digits fail, so "-1" and "1.5" are false. There is
        // no length limit, so true does not mean Integer.parseInt will succeed.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    // trims ordinary whitespace and the full-width space (U+3000) at both ends
    public static String trimUni(String str) {
        int start = 0;
        int end = str.length();
        while (start < end && isSpace(str.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(str.charAt(end - 1))) {
            end--;
        }
        return str.substring(start, end);
    }

    private static boolean isSpace(char c) {
        // Like String.trim, every control character up to ' ' counts as space.
        return c <= ' ' || c == '\u3000';
    }

    // SHA-256 of the UTF-8 bytes, as 64 lowercase hex digits
    public static String encryptionPassword(String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // The mask turns each byte into 0-255 so it prints as exactly two digits; byte -1
            // gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
