/*
 * Encodes bytes as Base64 text prefixed with the "{b64}" marker, and decodes only input that
 * carries that marker, so encoded output names its own scheme. Bytes and text convert through the
 * platform default charset.
 */
package com.lanvelor.ad.conversion;

import org.apache.commons.codec.binary.Base64;

public class Base64Coder implements Coder {

	public static final String IDENTIFIER = "{b64}";

	public String identifier() {
		return IDENTIFIER;
	}

	public byte[] decode(byte[] encodedBytes) {
		String encodedString = new String(encodedBytes);
		// Input without the marker throws rather than being read as raw Base64.
		if(encodedString.startsWith(IDENTIFIER)) {
			return Base64.decodeBase64(encodedString.substring(IDENTIFIER.length()).getBytes());
		}
		
		throw new RuntimeException("byte[] was not encoded with " + IDENTIFIER +" unable to decode!");
	}

	public byte[] encode(byte[] toEncode) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(IDENTIFIER);
		buffer.append(new String(Base64.encodeBase64(toEncode)));
		
		return buffer.toString().getBytes();
	}

}
