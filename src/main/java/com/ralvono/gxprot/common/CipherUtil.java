/*
 * Encrypts strings into Base64 text and back with BlockCipher, working on 16-byte blocks. The key
 * comes in as 32 hex characters, which hexToBytes turns into 16 bytes for BlockCipher.makeKey.
 * blockEncrypt pads the plaintext with spaces to whole blocks and decrypt trims trailing spaces,
 * so a value's own trailing spaces do not survive a round trip.
 */
package com.ralvono.gxprot.common;

import java.security.InvalidKeyException;
import java.util.Random;

public final class CipherUtil {
	
	static Random random = new Random();
	
	public CipherUtil()
	{
		
	}
	
	public static String encrypt(String data, String key)
	{
		// Any other length is rejected before any work; ClientConfig catches this and keeps the
		// value unencrypted.
		if(key.length()!=32)
			throw new RuntimeException("Invalid key");
		try
		{
			return new String(Base64Codec.encode(blockEncrypt(data.getBytes(), BlockCipher.makeKey(hexToBytes(key)))));
		}
		catch(InvalidKeyException e)
		{
			System.err.println(e);
			throw new RuntimeException(e.getMessage());
		}
	}
	
	private static byte[] hexToBytes(String str)
	{
		byte[] result = new byte[(str.length()/2)];
		for(int i=0;i<str.length();i+=2)
		{
			// Two characters per byte, high digit first: "1F" gives 1*16+15 = 31.
			result[i/2] = (byte)(hex2Byte(str.charAt(i)) * 0x10 + hex2Byte(str.charAt(i+1)));
		}
		return result;
	}
	
	private static byte hex2Byte(char c)
	{
		byte result;
		if(c>='0'&&c<='9')
			result=(byte)(c-0x30);
		else if(c>='a'&&c<='f')
			result=(byte)(c-0x61+10);
		else if(c>='A'&&c<='F')
			result=(byte)(c-0x41+10);
		else
			throw new InternalError("invalid key " + c);
		return result;
	}
	
	public static String toHexString(long value)
	{
		String[] v = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
		// Uppercase with no leading zeros, built by recursion: 255 gives "F" for 255/16, then "F"
		// for 255%16, so "FF".
		if(value<16)
			return v[(int)value];
		else
			return toHexString(value/16) + toHexString(value%16);
	}


	public static String decrypt(String data, String key)
	{
		if(key.length()!=32)
			throw new RuntimeException("Invalid key");
		data = trimTrailingSpaces(data);
		try
		{
			return trimTrailingSpaces(new String(blockDecrypt(Base64Codec.decode(data.getBytes()), BlockCipher.makeKey(hexToBytes(key)))));
		}
		catch(InvalidKeyException e)
		{
			System.err.println(e);
			throw new RuntimeException(e.getMessage());
		}
		catch(ArrayIndexOutOfBoundsException e){
			return "";
		}
	}
	
	// pads the data with spaces to whole 16-byte blocks and encrypts each block
	public static byte[] blockEncrypt(byte[] data, Object key) {
		
		int padding = 0;
		// 20 bytes leave 20%16 = 4, so 12 spaces are added to make two blocks; a multiple of 16
		// gets none.
		if(data.length%16!=0) padding = 16 - (data.length%16);
		
		byte[] dataToEncrypt = new byte[data.length + padding];
		byte[] encryptedData = new byte[dataToEncrypt.length];
		
		System.arraycopy(data, 0, dataToEncrypt, 0, data.length);
		for(int i=0;i<padding;i++) dataToEncrypt[data.length+i] = ' ';
		
		for(int i=0; i<dataToEncrypt.length/16; i++)
		{
			byte[] temp = BlockCipher.encryptBlock(dataToEncrypt, i*16, key);
			System.arraycopy(temp, 0, encryptedData, i*16, 16);
		}
		return encryptedData;
	}
	
	public static byte[] blockDecrypt(byte[] data, Object key)
	{
		byte[] decryptedData = new byte[data.length];
		for(int i=0; i<data.length/16; i++)
		{
			byte[] temp = BlockCipher.decryptBlock(data, i*16, key);
			System.arraycopy(temp, 0, decryptedData, i*16, 16);
		}
		return decryptedData;
	}
	
	private static String trimTrailingSpaces(String data)
	{
		int i;
		for(i=data.length()-1;i>=0&&data.charAt(i)==' ';i--);
		if(i<0) return "";
		return data.substring(0, i+1);
		
	}
}
