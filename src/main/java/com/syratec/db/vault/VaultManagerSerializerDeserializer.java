/*
 * Converts secrets to and from the byte arrays the vault provider stores. Strings are encoded as
 * UTF-8. A keystore is written as one type-marker byte followed by the output of KeyStore.store,
 * and reading checks and strips that byte. Only PKCS12 keystores are accepted; a wrong type or
 * marker raises IllegalArgumentException, and storage or load failures are wrapped in
 * VaultException.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.VaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

final class VaultManagerSerializerDeserializer
{
    private static final String SUPPORTED_KEYSTORE_TYPE = "PKCS12";
    private static final byte SUPPORTED_KEYSTORE_TYPE_MARKER = (byte) 0x01;
    private static final char[] EMPTY_KEYSTORE_PASSWORD = {};

    private VaultManagerSerializerDeserializer()
    {
    }

    static byte[] stringToBytes(String str)
    {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    static String bytesToString(byte[] bytes)
    {
        // Null input gives null, so read paths can pass provider results straight through.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    static byte[] keystoreToBytes(KeyStore keyStore) throws VaultException
    {
        // This check runs before the try block, so its IllegalArgumentException reaches the caller
        // unwrapped, not as a VaultException.
        if (!SUPPORTED_KEYSTORE_TYPE.equals(keyStore.getType()))
        {
            throw new IllegalArgumentException("Unsupported keystore type: " + keyStore.getType());
        }
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream())
        {
            // marks the keystore type
            byteArrayOutputStream.write(SUPPORTED_KEYSTORE_TYPE_MARKER);
            keyStore.store(byteArrayOutputStream, EMPTY_KEYSTORE_PASSWORD);
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception e)
        {
            throw new VaultException(e.getMessage(), e);
        }
    }

    static KeyStore bytesToKeyStore(byte[] bytes) throws VaultException
    {
        // A null or empty array returns null rather than failing on the marker check.
        if (bytes == null || bytes.length == 0)
        {
            return null;
        }
        byte type = bytes[0];
        if (type != SUPPORTED_KEYSTORE_TYPE_MARKER)
        {
            // The byte is sign-extended before formatting, so a marker of 0x80 is reported as
            // ffffff80.
            throw new IllegalArgumentException("Unsupported keystore type: " + Integer.toHexString(type));
        }
        try
        {
            KeyStore keyStore = KeyStore.getInstance(SUPPORTED_KEYSTORE_TYPE);
            // The stream starts at offset 1 to skip the marker; for a 10-byte array, the 9 bytes
            // at positions 1 to 9 are parsed as PKCS12.
            keyStore.load(new ByteArrayInputStream(bytes, 1, bytes.length - 1), EMPTY_KEYSTORE_PASSWORD);
            return keyStore;
        }
        catch (Exception e)
        {
            throw new VaultException(e.getMessage(), e);
        }
    }
}
