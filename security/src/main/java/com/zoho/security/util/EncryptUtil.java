/*
 * Turns a hex string back into UTF-8 text with AES under a fixed 16-byte key; checkAndDecrypt
 * wraps decrypt so that input which fails to decrypt is returned as it was.
 */
package com.zoho.security.util;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil
{

	private static final String AES="AES";
	private static final String UTF_8="UTF-8";
	/**
	 * Arrays.copyOf pads the bytes with zeros or cuts them to exactly 16, so the key is always 128
	 * bits.
	 */
	private static final byte[] PADDED_KEY_BYTES = Arrays.copyOf("CHANGE_ME".getBytes(Charset.forName("UTF-8")), 16);

	static String base64EncodeToString(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
	static byte[] base64Encode(byte[] data)
	{
		return Base64.getEncoder().encode(data);
	}
	static byte[] base64Decode(byte[] data) 
	{
		return Base64.getDecoder().decode(data);
	} 
	static byte[] base64Decode(String data) 
	{
		return Base64.getDecoder().decode(data);
	} 
	/**
	 * Only block-size and padding failures return the input unchanged; any other exception still
	 * reaches the caller.
	 */
	public static String checkAndDecrypt(String val) throws Exception
	{
		try
		{
			return decrypt(val);
		}
		catch(IllegalBlockSizeException | BadPaddingException ibse)
		{
			return val;
		}
	}
	public static String decrypt(String s) throws Exception{  
		Pattern p = Pattern.compile("\\p{XDigit}\\p{XDigit}");
		byte encryptedBytes[] = null;
		Matcher m = p.matcher(s); 
		// Example: "0a1f" has length 4, so the array holds 2 bytes, filled with 0x0a and 0x1f.
		if (s.length() /2 == 0)
		{
			encryptedBytes = new byte[s.length()];
		}
		else
		{
			encryptedBytes = new byte[s.length() /2];
		}
		int k = 0;

		// Characters that are not hex digits are skipped, and array slots left unfilled stay zero.
		while (m.find())
			encryptedBytes[k++] = (byte)Integer.parseInt(m.group(),16);
		SecretKeySpec skeySpec = new SecretKeySpec(PADDED_KEY_BYTES, AES);
		Cipher cipher = Cipher.getInstance(AES); 
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return new String(cipher.doFinal(encryptedBytes),UTF_8);
	}
}
