/*
 * Wraps the JDK's AES for callers that hold keys as a plain Object. makeKey accepts only a 16-byte
 * key and returns a SecretKeySpec. encryptBlock and decryptBlock share transformBlock, which makes
 * a fresh Cipher on every call and turns exactly one block found at the given offset.
 */
package com.ralvono.gxprot.common;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES on single 16-byte blocks: CipherUtil pads the data and turns it block by block
public final class BlockCipher
{
	public static Object makeKey(byte[] key) throws InvalidKeyException
	{
		// Only 16-byte keys pass, which is AES-128; the 24- and 32-byte keys that AES also allows
		// are refused here.
		if (key.length != 16)
			throw new InvalidKeyException("Invalid key length " + key.length);
		return new SecretKeySpec(key, "AES");
	}

	public static byte[] encryptBlock(byte[] data, int offset, Object key)
	{
		return transformBlock(Cipher.ENCRYPT_MODE, data, offset, key);
	}

	public static byte[] decryptBlock(byte[] data, int offset, Object key)
	{
		return transformBlock(Cipher.DECRYPT_MODE, data, offset, key);
	}

	private static byte[] transformBlock(int mode, byte[] data, int offset, Object key)
	{
		try
		{
			// ECB with NoPadding turns each block on its own and adds nothing, so all padding is
			// the caller's job.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, (Key) key);
			// Reads exactly 16 bytes starting at offset, so data must hold at least offset + 16
			// bytes.
			return cipher.doFinal(data, offset, 16);
		}
		catch (GeneralSecurityException e)
		{
			// Checked crypto errors come out unchecked, so callers never have to declare them.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
