/*
 * Returns the MD5 digest of the message's default-charset bytes as 32 lowercase hex digits, or an
 * empty string if anything throws.
 */
package com.ralvono.gxprot.common;

import java.security.MessageDigest;

public final class Md5Util {
	public static String md5Hex(String message) 
	{
		String digestHex = "";
		try {
			String[] hexDigits = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};	  	 
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			StringBuffer sb = new StringBuffer();	
			md.update(message.getBytes());
			byte[] digest = md.digest();
			for(int i=0; i<digest.length; i++)
			{
				// Splits each byte into its high and low nibbles: 0xAB gives "a", then "b".
				int d1 = (digest[i]&240)>>4;
				int d2 = (digest[i]&15);
				sb.append(hexDigits[d1] + hexDigits[d2]);	  	 	  			 
			}
			digestHex = sb.toString();		 	
		}
		catch(Exception e){};
	
		return digestHex;
	}
}
