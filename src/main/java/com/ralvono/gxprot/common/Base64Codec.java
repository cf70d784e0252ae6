/*
 * Encodes and decodes standard Base64 with '=' padding. A decode table, filled from ALPHABET when
 * the class loads, maps each character back to its 6-bit value. encode takes three bytes at a time
 * and then handles a one- or two-byte tail, while decode strips padding and rebuilds bytes four
 * characters at a time.
 */
package com.ralvono.gxprot.common;

import java.io.UnsupportedEncodingException;

public final class Base64Codec
{

   private static byte[] ALPHABET = 
	   {
		   (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',(byte)'H',(byte)'I',(byte)'J',
		   (byte)'K',(byte)'L',(byte)'M',(byte)'N',(byte)'O',(byte)'P',(byte)'Q',(byte)'R',(byte)'S',(byte)'T',
		   (byte)'U',(byte)'V',(byte)'W',(byte)'X',(byte)'Y',(byte)'Z',(byte)'a',(byte)'b',(byte)'c',(byte)'d',
		   (byte)'e',(byte)'f',(byte)'g',(byte)'h',(byte)'i',(byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',
		   (byte)'o',(byte)'p',(byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',(byte)'w',(byte)'x',
		   (byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',(byte)'3',(byte)'4',(byte)'5',(byte)'6',(byte)'7',
		   (byte)'8',(byte)'9',(byte)'+',(byte)'/'
	   };

   /**
    * Indexed by character code, so only codes 0 to 127 can be looked up; characters outside the
    * alphabet, '=' included, map to 0.
    */
   private static byte[] _DECODE_TABLE = new byte[128];
  
   static 
   {
      for (int i = 0; i < ALPHABET.length; i++) 
      {
        _DECODE_TABLE[ALPHABET[i]] = (byte)i;
      }
   }
  
   public static final byte[] encode(byte[] data) 
   {

      if (data == null) 
      {
        return null;
      }

      // Four characters per started group of three bytes: 5 bytes give ((5+2)/3)*4 = 8.
      byte[] out = new byte[((data.length+2)/3)*4];

      int i = 0;
      int index = 0;


      // Handles only full triples; with 5 bytes it runs for i=0 and stops at i=3, leaving two
      // bytes for the tail.
      for (i = 0; i < data.length-2; i += 3) 
      {
        out[index++] = ALPHABET[((data[i] >>> 2) & 077)];
        out[index++] = ALPHABET[(((data[i+1] >>> 4) & 017) |
        ((data[i] << 4) & 077))];
        out[index++] = ALPHABET[(((data[i+2] >>> 6) & 003) |
        ((data[i+1] << 2) & 077))];
        out[index++] = ALPHABET[(data[i+2] & 077)];
      }

      // A two-byte tail yields three characters and a one-byte tail two, with the unused low bits
      // zero.
      if (i < data.length) 
      {
        out[index++] = ALPHABET[((data[i] >>> 2) & 077)];

        if (i < data.length-1) 
        {
          out[index++] =
          ALPHABET[(((data[i+1] >>> 4) & 017) |
          ((data[i] << 4) & 077))];
          out[index++] = ALPHABET[((data[i+1] << 2) & 077)];
        }
        else 
        {
          out[index++] = ALPHABET[((data[i] << 4) & 077)];
        }
      }

      // Adds one '=' after a two-byte tail and two after a one-byte tail.
      while (index < out.length) 
      {
        out[index] = (byte)'=';
        index++;
      }

      return out;
   }
  
   public static final byte[] decodeString(String str)
   {
      if (str == null) return null;
      try
      {
         return decode(str.getBytes("8859_1"));
      }
      catch(UnsupportedEncodingException e)
      {
         throw new Error(e.toString());
      }
   }

   public static final byte[] decode(byte[] data)
   {
      if (data == null) return null;

      int len = data.length;
      while (data[len-1] == '=')
      {
         len--;
      }
      // Characters without padding, minus one per four-character group: 8 characters with one '='
      // give 7 - 2 = 5 bytes.
      byte[] out = new byte[len-(data.length/4)];

      for(int i=0; i<data.length; i++)
      {
         // Overwrites the caller's array with 6-bit values, so that array can't be reused
         // afterwards.
         data[i] = _DECODE_TABLE[data[i]];
      }
      
      int outIndex = 0;
      int dataIndex = 0;
      for(outIndex=0; outIndex<out.length-2; outIndex+=3)
      {
         out[outIndex] = (byte)((data[dataIndex] << 2) & 0xFF |
                         (data[dataIndex+1] >>> 4) & 0x03);
         out[outIndex+1] = (byte)((data[dataIndex+1] << 4) & 0xFF |
                         (data[dataIndex+2] >>> 2) & 0x0F);
         out[outIndex+2] = (byte)((data[dataIndex+2] << 6) & 0xFF |
                         (data[dataIndex+3]) & 0x3F);
         dataIndex += 4;
      }
      // The last one or two bytes of a padded final group are rebuilt from the group where the
      // loop stopped.
      if (outIndex < out.length)
      {
         out[outIndex] = (byte)((data[dataIndex] << 2) & 0xFF |
                          (data[dataIndex+1] >>> 4) & 0x03);
      }
      outIndex++;
      if (outIndex < out.length)
      {
         out[outIndex] = (byte)((data[dataIndex+1] << 4) & 0xFF |
                         (data[dataIndex+2] >>> 2) & 0x0F);
      }
      return out;
   }
}
