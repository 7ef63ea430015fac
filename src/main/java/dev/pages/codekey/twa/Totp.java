/*
 * Turns a Base32 secret into raw key bytes and derives time-based one-time codes from those bytes,
 * plus helpers for the seconds left in the current step and for splitting a code for display. All
 * methods are static and keep no state: MainActivity decodes the stored secret, passes the bytes
 * and the current epoch second to code, and formats the result with spaced.
 */
package dev.pages.codekey.twa;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Minimal TOTP and Base32 helpers, pure Java. */
public final class Totp {

    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] base32Decode(String in) {
        // Spaces, dashes and letter case are ignored, and trailing '=' padding is dropped; an '='
        // elsewhere, or any other character outside B32, throws.
        String s = in.replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT);
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') end--;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (int i = 0; i < end; i++) {
            int v = B32.indexOf(s.charAt(i));
            if (v < 0) throw new IllegalArgumentException("Bad Base32 character: " + s.charAt(i));
            buffer = (buffer << 5) | v;
            bits += 5;
            // Each character adds 5 bits, and a byte is written whenever 8 are buffered; "MZXW6"
            // gives 102, 111, 111, and the one leftover bit is dropped.
            if (bits >= 8) { bits -= 8; out.write((buffer >> bits) & 0xFF); }
        }
        return out.toByteArray();
    }

    /** TOTP code with the given number of digits for a key and epoch second, period 30s. */
    public static String code(byte[] key, long epochSeconds, String algo, int digits) {
        // At epoch second 59 the counter is 1, written big-endian into msg as seven zero bytes
        // followed by 1.
        long counter = Math.floorDiv(epochSeconds, 30);
        byte[] msg = new byte[8];
        for (int i = 7; i >= 0; i--) { msg[i] = (byte) (counter & 0xFF); counter >>= 8; }
        String mac = "Hmac" + algo.toUpperCase();
        byte[] hash;
        try {
            Mac m = Mac.getInstance(mac);
            m.init(new SecretKeySpec(key, mac));
            hash = m.doFinal(msg);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC unavailable: " + mac, e);
        }
        // The low 4 bits of the last hash byte pick an offset from 0 to 15; masking the top bit
        // keeps the 31-bit value non-negative.
        int offset = hash[hash.length - 1] & 0x0F;
        int binary = ((hash[offset] & 0x7F) << 24)
                | ((hash[offset + 1] & 0xFF) << 16)
                | ((hash[offset + 2] & 0xFF) << 8)
                | (hash[offset + 3] & 0xFF);
        int mod = 1;
        for (int i = 0; i < digits; i++) mod *= 10;
        // For 6 digits mod is 1000000, and a remainder of 1234 is padded to "001234".
        String code = Integer.toString(binary % mod);
        StringBuilder sb = new StringBuilder();
        for (int i = code.length(); i < digits; i++) sb.append('0');
        return sb.append(code).toString();
    }

    public static int secondsLeft(long epochSeconds) {
        // Returns a value from 1 to 30: 30 exactly at a step boundary and 1 in the step's last
        // second.
        return 30 - Math.floorMod(epochSeconds, 30);
    }

    public static String spaced(String code) {
        if (code.length() == 6) return code.substring(0, 3) + " " + code.substring(3);
        if (code.length() == 8) return code.substring(0, 4) + " " + code.substring(4);
        return code;
    }

    private Totp() {}
}
