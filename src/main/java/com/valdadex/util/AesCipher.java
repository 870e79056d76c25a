/*
 * Thin wrappers over javax.crypto AES that encrypt or decrypt a byte array in one shot with PKCS5
 * padding, choosing CBC or ECB from a BayunCore mode constant. Both methods build the key and IV
 * specs before picking the cipher, so iv is always an argument even though only CBC uses it.
 */
package com.valdadex.util;

import com.valdadex.BayunCore;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	public static byte[] encryptAes(byte[] iv, byte[] key, byte[] data, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = null;
		IvParameterSpec skeySpecIv = new IvParameterSpec(iv);
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		// CBC needs the IV to start the chain, so the same IV must be passed to decryptAes to
		// recover the data.
		if (mode == BayunCore.ENCRYPTION_MODE_CBC) {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, skeySpecIv);
		} else if (mode == BayunCore.ENCRYPTION_MODE_ECB) {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		}

		// With PKCS5 padding the output is the input rounded up to the next 16-byte block. For
		// example, 20 bytes in gives 32 out, and a 16-byte input gains a full extra block.
		return cipher.doFinal(data);
	}

	public static byte[] decryptAes(byte[] iv, byte[] key, byte[] data, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = null;
		IvParameterSpec skeySpecIv = new IvParameterSpec(iv);
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		if (mode == BayunCore.ENCRYPTION_MODE_CBC) {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, skeySpecIv);
		} else if (mode == BayunCore.ENCRYPTION_MODE_ECB) {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		}

		// A wrong key usually surfaces here as BadPaddingException, because the padding bytes do
		// not check out.
		return cipher.doFinal(data);
	}
}
