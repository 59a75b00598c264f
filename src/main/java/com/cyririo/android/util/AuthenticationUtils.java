/*
 * Hashes text with SHA-1 and returns the digest as lowercase hex, and offers that hash through the
 * lock pattern library's IEncrypter interface.
 */
package com.cyririo.android.util;

import android.content.Context;

import group.pals.android.lib.ui.lockpattern.util.IEncrypter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthenticationUtils implements IEncrypter {
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 writes each character as one byte, so text.length() covers the whole byte
		// array.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		
		return convertToHex(sha1hash);
	}
	
	private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        // Each byte becomes two characters, high nibble first. 0xA3 gives "a3" and 0x05 gives
        // "05", so a 20-byte SHA-1 digest yields 40 characters.
        for (int i = 0; i < data.length; i++) { 
            // The mask keeps only the high nibble, even though a negative byte is sign-extended
            // before the shift.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The body runs twice: first for the high nibble, then for the low nibble loaded at
            // the end of the first pass.
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                   halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 


	@Override
	public String encrypt(Context context, String plainText) {
		// Both exceptions are swallowed, so a failed hash returns null.
		String cypher = null;
		try {
			cypher = SHA1(plainText);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return cypher;
	}
}
