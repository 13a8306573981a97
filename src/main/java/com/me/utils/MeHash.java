/*
 * Encodes strings in two reversible ways. getEncripted and getDecripted wrap UTF-8 Base64 text in
 * the pwBase prefix and splice a sub-key taken from the device ID into its middle. getAESEncripted
 * and getAESDecripted run an AES Cipher keyed by MeApp.getSalt() and carry the result as aesBase
 * plus hex. Each decode only works with the same prefixes, device ID and salt that were used to
 * encode.
 */
package com.me.utils;

import android.util.Base64;

import com.me.main.MeApp;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MeHash {

	MeApp Me = new MeApp(); // our local app reference
	
	/**
	 * Prefix on every getEncripted result; getDecripted removes this many leading characters
	 * without checking them.
	 */
	String pwBase = "c20=";
	/**
	 * Prefix on every getAESEncripted result, removed by length in getAESDecripted before the hex
	 * is parsed.
	 */
	String aesBase = "96a2";

	public String getEncripted(String strToEncrypt){
		String encodedStringWithKey = strToEncrypt;  // if failed we send original string

		try{
          
			String base64encodedStr = Base64.encodeToString(strToEncrypt.getBytes("UTF-8"),Base64.NO_WRAP);

			//Adding the key into the middle of the encoded string
			int cutPoint = base64encodedStr.length() / 2;
			// An 8-character Base64 string has its cut point at 4, giving pwBase + chars 0-3 +
			// sub-key + chars 4-7; with an odd length the extra character goes to the second half.
			encodedStringWithKey = pwBase + base64encodedStr.substring(0, cutPoint) + getSubKey() + base64encodedStr.substring(cutPoint,base64encodedStr.length());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedStringWithKey;
	}


	/**
	 * Reverses getEncripted: drop the prefix by length, delete the sub-key text, then decode the
	 * Base64 as UTF-8.
	 */
	public String getDecripted(String strToDecrypt){
		String plainString = strToDecrypt;
		try{
			// remove the password base
			String strWithKey = strToDecrypt.substring(pwBase.length());

			//remove the key
			strWithKey = strWithKey.replaceAll(getSubKey(), "");

			byte[] data = Base64.decode(strWithKey, Base64.NO_WRAP);
			plainString = new String(data, "UTF-8");

		}catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return plainString;
	}

	/**
	 * Base64 of the device ID's characters at positions 1 to 3; any exception is printed and the
	 * initial value is returned.
	 */
	public String getSubKey(){
		String subKeyStr = "";
	
		try {		
			byte[] subKeyData = Me.getUniqueDeviceID().substring(1, 4).getBytes("UTF-8");
			subKeyStr = Base64.encodeToString(subKeyData, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subKeyStr;
	}

	
	public String getAESEncripted(String clearText) {
		String encryptedStringWithBase;
		
		try {
			// The salt bytes are the AES key itself, so their length must be a valid AES key size
			// or init throws; like any other failure, this is logged and null is returned.
			javax.crypto.SecretKey secretKey = new javax.crypto.spec.SecretKeySpec(Me.getSalt(), "AES");
			
			
			javax.crypto.Cipher desCipher = javax.crypto.Cipher.getInstance("AES");
			
			desCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
			
			 // Encrypt the cleartext
			byte [] encryptedText = desCipher.doFinal(clearText.getBytes("UTF-8"));
			
			encryptedStringWithBase = aesBase + byteArrayToHexString(encryptedText);
		}
		catch (Exception  e) {
			Me.appLog("Exception with AES Encription: " + e.getMessage());
			encryptedStringWithBase = null;
		}
		
		return encryptedStringWithBase; 
	}
	
	
	public String getAESDecripted(String encryptedString) {
		
		String decryptedString;
		byte[] clearText;
		
		try {
			SecretKey secretKey = new SecretKeySpec(Me.getSalt(), "AES");
			javax.crypto.Cipher desCipher = javax.crypto.Cipher.getInstance("AES");
			desCipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
			clearText = desCipher.doFinal(hexStringToByteArray(encryptedString.substring(aesBase.length())));
			decryptedString = new String(clearText, "UTF-8"); 
			
		} catch (Exception  e) {
			Me.appLog("Exception with AES Decription: " + e.getMessage());
			decryptedString = null;
		}	
		return decryptedString;
	}
	
	
	/**
	 * Masking turns each signed byte into 0-255, and padding gives exactly two lowercase digits
	 * per byte: -1 becomes ff, 10 becomes 0a.
	 */
	public static String byteArrayToHexString(byte[] b) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
		  if ((b[i] & 0xFF) < 0x10) {
			buf.append("0");
		  }
		  buf.append(Long.toString(b[i] & 0xFF, 16));
		}
		return buf.toString();
	}
	
	/**
	 * Expects an even-length hex string; "0a" gives 0*16+10 = 10, and "ff" gives 255, stored as
	 * -1.
	 */
	public static final byte[] hexStringToByteArray(String s) {
	    byte[] b = new byte[s.length() / 2];
	    int i = 0;
	    for (int index = 0; index < s.length(); index += 2) {
	      // high nibble from the first char, low nibble from the second
	      b[i] = (byte) ((Character.digit(s.charAt(index), 16) << 4) + Character.digit(s.charAt(index + 1), 16));
	      i++;
	    }
	    return b;
	}

} // end class
