/*
 * Encodes and decodes strings through one shared Coder, and uses its identifier prefix as the
 * marker. encode leaves strings that already carry the prefix alone, decode changes only strings
 * that carry it, and null passes through both.
 */
package com.lanvelor.ad.conversion;

public class StringCoder
{
    private static Coder coder = new Base64Coder();

    public static String encode(String unencryptedString)
    {
        if (unencryptedString == null)
            return null;

        if (unencryptedString.startsWith(coder.identifier()))
        {
            return unencryptedString;
        }
        else
        {
            // Bytes are taken and rebuilt using the platform default charset.
            return new String(coder.encode(unencryptedString.getBytes()));
        }
    }

    public static String decode(String encryptedString)
    {
        if (encryptedString == null)
            return null;

        if (encryptedString != null && encryptedString.startsWith(coder.identifier()))
            return new String(coder.decode(encryptedString.getBytes()));
        else
            return encryptedString;
    }
}
