/*
 * Hashes UTF-8 text with SHA-256 and returns the digest as lowercase hex, two characters per byte,
 * high nibble first.
 */
package filescanner;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
	private String convertToHex(byte[] data) {
		StringBuffer buffer = new StringBuffer();
		String strTemp="";
		for (int i=0; i<data.length;i++){
			//convert and add high byte
			int halfByte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// Two passes per byte: first the high nibble, then the low one. For example, 0x3C
			// gives '3' (48+3) then 'c' (87+12).
			do {
				if ((0<=halfByte) && (halfByte<=9)) {buffer.append((char) (48 + halfByte));}
				else {buffer.append((char) (87 + halfByte));}
				//convert and add low byte
				halfByte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		strTemp = buffer.toString();
		return strTemp;
	}
	
	public String doSHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] bytes = text.getBytes("UTF-8");
		md.update(bytes, 0, bytes.length);
		return convertToHex(md.digest());
	}
}
