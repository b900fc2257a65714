/*
 * Encrypts and decrypts strings with AES-GCM keys kept in the Android keystore under a named
 * alias, defaulting to "alias01". Encryption creates the key on first use, draws a random 12-byte
 * IV and Base64-encodes a 4-byte IV length, the IV and the ciphertext with its tag. Decryption
 * takes that layout apart again. Checked exceptions are printed and turn into a null result, while
 * null or empty input is returned unchanged.
 */
package app.core2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeystoreCipher {

	public static KeystoreCipher	instance	= null;
	public KeyStore				keyStore	= null;

	public KeystoreCipher () {
		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
			// Loading with null initializes the Android keystore, which needs no stream or
			// password. Any exception is only printed, and construction carries on.
			keyStore.load(null);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized KeystoreCipher getInstance () {
		if (instance == null)
			instance = new KeystoreCipher();

		return instance;
	}

	public final void createKey (String alias) {
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			// The key serves both encrypt and decrypt with GCM and no padding, matching the
			// "AES/GCM/NoPadding" transform used below. Turning off randomized encryption lets
			// encryptWithAlias supply its own IV from newIv.
			keyGenerator.init(new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setRandomizedEncryptionRequired(false)
			.build());
			keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}

	public String decrypt (String ciphertext) {
		// Uses the alias01 key
		return decryptWithAlias("alias01", ciphertext);
	}

	public final String decryptWithAlias (String alias, String ciphertext) {
		if (null == ciphertext || ciphertext.equals(""))
			return ciphertext;

		try {
			// A missing alias gives null here, whereas encryptWithAlias creates the key instead.
			if (false == keyStore.containsAlias(alias))
				return null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		try {
			// Expected layout is a 4-byte big-endian IV length, then the IV, then the ciphertext
			// followed by the 128-bit tag.
			ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(ciphertext, Base64.DEFAULT));
			int ivLength = buffer.getInt();
			// A corrupt length is turned into BufferUnderflowException, which is caught below and
			// yields null. For example, a declared length of 12 with only 6 bytes left is
			// rejected.
			if (ivLength < 0 || ivLength > buffer.remaining())
				throw new BufferUnderflowException();
			byte[] iv = new byte[ivLength];
			buffer.get(iv);
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The 128-bit tag length must match encryptWithAlias. Tampered data or the wrong key
			// makes doFinal throw a BadPaddingException subtype, which returns null.
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(alias), new GCMParameterSpec(128, iv));
			byte[] decrypted = cipher.doFinal(bytes);

			// Uses the platform default charset, the same one getBytes uses when encrypting.
			return			new String(decrypted);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String encrypt (String plaintext) {
		// Uses the alias01 key
		return encryptWithAlias("alias01", plaintext);
	}

	public final String encryptWithAlias (String alias, String plaintext) {
		if (null == plaintext || plaintext.equals(""))
			return plaintext;

		try {
			if (false == keyStore.containsAlias(alias)) {
				// Ensures the key exists before getSecretKey reads it, so the first encrypt for an
				// alias creates the key.
				createKey(alias);
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		try {
			byte[] iv = newIv();
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(alias), new GCMParameterSpec(128, iv));
			byte[] bytes = plaintext.getBytes();
			byte[] encrypted = cipher.doFinal(bytes);

			// For a 5-byte plaintext the buffer holds 4 + 12 + (5 + 16 tag) = 37 bytes before
			// Base64.
			ByteBuffer buffer = ByteBuffer.allocate(4 + iv.length + encrypted.length);
			buffer.putInt(iv.length);
			buffer.put(iv);
			buffer.put(encrypted);
			byte[] byteArray = buffer.array();

			// Base64.DEFAULT may insert line breaks, which Base64.decode with DEFAULT accepts on
			// the way back.
			return Base64.encodeToString(byteArray, Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}

		return null;
	}

	public final byte[] newIv () {
		// 12 bytes is the usual GCM IV size, and a fresh random IV on each call makes equal
		// plaintexts encrypt differently.
		byte[] bytes = new byte[12];
		SecureRandom random = new SecureRandom();
		random.nextBytes(bytes);
		return bytes;
	}

	public final SecretKey getSecretKey (String alias) {
		try {
			// Keystore keys take no password. KeyStore.getKey returns null when the alias does not
			// exist.
			return (SecretKey) keyStore.getKey(alias, null);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}
}
