/*
 * Round-trips CipherUtil's encryption for texts that pad to one, two and three blocks, checks that
 * a short key is refused, and checks Md5Util against a known digest.
 */
package com.ralvono.gxprot.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CipherUtilTest
{
	/**
	 * 32 hex digits make the 16 bytes that BlockCipher.makeKey requires.
	 */
	private static final String KEY = "0123456789abcdef0123456789ABCDEF";

	@Test
	public void decryptGivesBackTextsOfOneTwoAndThreeBlocks()
	{
		// padded to 16, 32 and 48 bytes, whose Base64 forms end in "==", "=" and no padding
		String[] texts = { "SET_TOKEN:1", "LICENSE_USERS_ADD:1:1:someone@example", "LICENSE_GET_DATA reply with forty or more characters" };
		for (String text : texts)
		{
			String encrypted = CipherUtil.encrypt(text, KEY);
			assertEquals(text, CipherUtil.decrypt(encrypted, KEY));
		}
	}

	@Test(expected = RuntimeException.class)
	public void keyThatIsNotThirtyTwoHexDigitsIsRefused()
	{
		CipherUtil.encrypt("data", "0123456789abcdef");
	}

	@Test
	public void md5HexOfAbc()
	{
		// The well-known MD5 digest of abc, expected as 32 lower-case hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5Hex("abc"));
	}
}
