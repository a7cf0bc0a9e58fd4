/*
 * Checks Encrypt's ChaCha20 block function and Poly1305 tag against the JDK's ChaCha20-Poly1305
 * cipher. It uses seeded random keys, nonces, associated data and payloads of 5, 16 and 32 bytes,
 * then splits the JDK output into cipher text and tag and compares each part.
 */
package lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class EncryptTest {

	@Test
	void chaCha20BlockAndPoly1305TagMatchJdk() throws Exception {
		// A fixed seed gives every run the same keys and data, so a failure repeats exactly.
		Random r = new Random(1);
		for (int len : new int[] {5, 16, 32}) {
			byte[] key = new byte[32], nonce = new byte[12], aad = new byte[len], data = new byte[len];
			r.nextBytes(key);
			r.nextBytes(nonce);
			r.nextBytes(aad);
			r.nextBytes(data);
			Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
			c.updateAAD(aad);
			byte[] out = c.doFinal(data);
			byte[] cipherText = Arrays.copyOf(out, len);
			// the JDK encrypts with block 1; the tag is over the cipher text, as RelayReceiver computes it
			byte[] block = Encrypt.blockCC20(key, 1, nonce);
			// XOR of the data with the block must equal the JDK cipher text byte for byte; for len
			// 5 only the first five block bytes are checked.
			for (int i = 0; i < len; i++) assertEquals(cipherText[i], (byte) (data[i] ^ block[i]), "block, length " + len);
			// The JDK appends the 16-byte tag after the cipher text, so for len 5 it is
			// out[5..21).
			assertArrayEquals(Arrays.copyOfRange(out, len, len + 16), Encrypt.tagPory1305(key, nonce, cipherText, 0, len, aad), "tag, length " + len);
		}
	}
}
