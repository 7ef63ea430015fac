/*
 * Checks the Totp helpers without any activity: codes for three hash names, base32 decoding, the
 * 30-second countdown and the spacing of codes for display.
 */
package dev.pages.codekey.twa;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;

public class TotpTest {

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    @Test public void rfc6238Vectors() {
        // The keys are ASCII digit strings of 20, 32 and 64 bytes, the output sizes of SHA1,
        // SHA256 and SHA512.
        byte[] sha1 = ascii("12345678901234567890"), sha256 = ascii("12345678901234567890123456789012"),
                sha512 = ascii("1234567890123456789012345678901234567890123456789012345678901234");
        assertEquals("94287082", Totp.code(sha1, 59, "SHA1", 8));
        assertEquals("46119246", Totp.code(sha256, 59, "SHA256", 8));
        assertEquals("90693936", Totp.code(sha512, 59, "SHA512", 8));
        assertEquals("07081804", Totp.code(sha1, 1111111109, "SHA1", 8));
        // A lowercase hash name still works, and asking for 6 digits gives the last six of the
        // 8-digit code: "07081804" becomes "081804".
        assertEquals("081804", Totp.code(sha1, 1111111109, "sha1", 6));
    }

    @Test public void base32DecodeIgnoresSpacingCaseAndPadding() {
        assertEquals("foobar", new String(Totp.base32Decode("mzxw 6ytb-OI======"), StandardCharsets.US_ASCII));
        // A digit outside the alphabet and padding in the middle must both be rejected.
        for (String bad : new String[]{"MZXW1", "MZ=XW6"}) {
            try { Totp.base32Decode(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
        Locale before = Locale.getDefault();
        // In the Turkish locale 'i' upper-cases to a dotted capital I, so this proves decoding
        // upper-cases the same way in every locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try { assertEquals("foobar", new String(Totp.base32Decode("mzxw6ytboi"), StandardCharsets.US_ASCII)); }
        finally { Locale.setDefault(before); }
    }

    @Test public void secondsLeftCountsDownFrom30To1() {
        // Counts down within a 30-second step: 59 % 30 is 29, leaving 1, and 60 starts a new step,
        // so 30 seconds remain.
        assertEquals(1, Totp.secondsLeft(59));
        assertEquals(30, Totp.secondsLeft(60));
    }

    @Test public void spacedSplitsSixAndEightDigitCodes() {
        assertEquals("123 456", Totp.spaced("123456"));
        assertEquals("1234 5678", Totp.spaced("12345678"));
        assertEquals("12345", Totp.spaced("12345"));
    }
}
