/*
 * Converts secrets to and from the byte arrays the vault stores: strings as UTF-8, and keystores
 * as one marker byte followed by the PKCS12 encoding written with an empty password. Only PKCS12
 * is accepted in either direction. Failures from the KeyStore API are rethrown as VaultException,
 * while type mismatches surface as IllegalArgumentException.
 */
package com.syratec.db.vault;

import com.syratec.crypto.customer.vault.VaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

final class VaultManagerSerializerDeserializer {

    private static final String SUPPORTED_KEYSTORE_TYPE = "PKCS12";

    private static final byte SUPPORTED_KEYSTORE_TYPE_MARKER = (byte) 1;

    private static final char[] EMPTY_KEYSTORE_PASSWORD = new char[0];

    private VaultManagerSerializerDeserializer() {

    }

    static byte[] stringToBytes(String secret) {
        return secret.getBytes(StandardCharsets.UTF_8);
    }

    static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static byte[] keystoreToBytes(KeyStore keyStore) throws VaultException {
        if (!SUPPORTED_KEYSTORE_TYPE.equals(keyStore.getType())) {
            throw new IllegalArgumentException("Unsupported keystore type: " + keyStore.getType());
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The marker is written first so bytesToKeyStore can reject data of another type
            // before parsing; a stored array is 1 followed by the keystore bytes.
            baos.write(SUPPORTED_KEYSTORE_TYPE_MARKER);
            keyStore.store(baos, EMPTY_KEYSTORE_PASSWORD);
            baos.close();
            return baos.toByteArray();
        } catch (Exception e) {
            throw new VaultException(e.getMessage(), e);
        }

    }

    static KeyStore bytesToKeyStore(byte[] bytes) throws VaultException {
        // Null or empty input yields null rather than an empty keystore.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        byte keyStoreTypeMarkerByte = bytes[0];
        if (keyStoreTypeMarkerByte != SUPPORTED_KEYSTORE_TYPE_MARKER) {
            throw new IllegalArgumentException("Unsupported keystore type: " + Integer.toHexString((int) keyStoreTypeMarkerByte));
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(SUPPORTED_KEYSTORE_TYPE);
            // Offset 1 and length bytes.length - 1 skip the marker, so a 500-byte array feeds 499
            // bytes to load.
            keyStore.load(new ByteArrayInputStream(bytes, 1, bytes.length - 1), EMPTY_KEYSTORE_PASSWORD);
            return keyStore;
        } catch (Exception e) {
            throw new VaultException(e.getMessage(), e);
        }
    }

}
