package com.syratec.scc.security;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.re.common.logger.Log4jImp;
import com.re.common.logger.LoggerI;
import com.syratec.foundation.env.Environment;

/**
 * Decrypts "*encrypted_password" settings. An encrypted value is base64(iv[16] || AES/CBC/PKCS5
 * ciphertext); the AES key (hex, 16/24/32 bytes) is read from the setting SCC_CONFIG_DECRYPTION_KEY
 * (system property, then environment variable). Returns null for blank input and on any failure,
 * so callers fall back to the plain password.
 */
public final class DecryptionSupport {

	private static final String KEY_SETTING = "SCC_CONFIG_DECRYPTION_KEY";

	private static final LoggerI log = Log4jImp.getInstance();

	private DecryptionSupport() {
	}

	public static String decrypt(String encrypted) {
		if (encrypted == null || encrypted.trim().isEmpty()) {
			return null;
		}
		String key = Environment.getInstance().getProperty(KEY_SETTING, null);
		if (key == null) {
			log.warn("DecryptionSupport: %s is not set, cannot decrypt", KEY_SETTING);
			return null;
		}
		try {
			// Input under 16 decoded bytes fails at IvParameterSpec and returns null.
			byte[] data = Base64.getDecoder().decode(encrypted.trim());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Key hex of 32, 48 or 64 characters gives a 128, 192 or 256-bit key; other lengths
			// fail and return null.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key.trim()), "AES"),
					new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.exception(e, "DecryptionSupport: cannot decrypt value");
			return null;
		}
	}

	public static String decryptProperty(Properties properties, String key) {
		// A missing property goes through the blank check and gives null.
		return decrypt(properties.getProperty(key));
	}
}
