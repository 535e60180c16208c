/*
 * Unit tests that pin down StringUtil's digit check, full-width-aware trimming and password
 * hashing.
 */
package net.myoji_yurai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import net.myoji_yurai.util.string.StringUtil;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void isNumberAcceptsOnlyHalfWidthDigits() {
        assertTrue(StringUtil.isNumber("0"));
        assertTrue(StringUtil.isNumber("2024"));
        assertFalse(StringUtil.isNumber(""));
        assertFalse(StringUtil.isNumber(null));
        assertFalse(StringUtil.isNumber("１２３"));
        assertFalse(StringUtil.isNumber("-1"));
        assertFalse(StringUtil.isNumber("1.5"));
        assertFalse(StringUtil.isNumber(" 1"));
        assertFalse(StringUtil.isNumber("12a"));
    }

    @Test
    public void trimUniTrimsFullWidthSpacesAtBothEnds() {
        assertEquals("明治神宮", StringUtil.trimUni("\u3000 明治神宮\u3000"));
        assertEquals("八坂\u3000神社", StringUtil.trimUni(" 八坂\u3000神社 \u3000"));
        assertEquals("", StringUtil.trimUni("\u3000\u3000"));
    }

    @Test
    public void encryptionPasswordIsStableSha256Hex() throws Exception {
        String hash = StringUtil.encryptionPassword("password");
        assertEquals(hash, StringUtil.encryptionPassword("password"));
        assertTrue(hash.matches("[0-9a-f]{64}"));
        assertNotEquals(hash, StringUtil.encryptionPassword("password2"));
        assertEquals("e3b021cf675f0899c37facfd21ee4521f41936ef885fcc8988be15649731e707", StringUtil.encryptionPassword(""));
    }
}
