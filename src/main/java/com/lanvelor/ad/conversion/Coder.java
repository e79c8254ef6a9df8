/*
 * Contract for reversible byte encodings that identify themselves by a string.
 */
package com.lanvelor.ad.conversion;

public interface Coder {

	byte[] encode(byte[] toEncode);
	byte[] decode(byte[] encodedBytes);
	
	String identifier();
	
}
