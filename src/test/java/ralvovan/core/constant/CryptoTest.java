/*
 * Generates two ECDH key pairs and checks that each side derives the same 32-character secret from
 * its own first element and the other's second. It also checks that signatures over an IV and
 * nonce verify with the signer's pair and fail for a changed signature or a wrong key.
 */
package ralvovan.core.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CryptoTest
{
	@Test
	void endsAgreeOnSecretAndVerifyEachOthersSignature() throws Exception
	{
		String[] a = Crypto.generateKeyPairECDH();
		String[] b = Crypto.generateKeyPairECDH();
		String secret = Crypto.generateSecretKeyECDH(a[0], b[1]);
		assertEquals(32, secret.length());
		assertEquals(secret, Crypto.generateSecretKeyECDH(b[0], a[1]));

		String iv = "0123456789abcdef";
		String nonce = Crypto.random();
		String signA = Crypto.sign(a[0], a[1], iv, nonce);
		String signB = Crypto.sign(b[0], b[1], iv, nonce);
		assertTrue(Crypto.verify(signA, a[1], a[1], iv, nonce));
		assertTrue(Crypto.verify(signB, b[1], b[1], iv, nonce));

		char[] tampered = signA.toCharArray();
		// Flipping the low bit of the middle character changes the signature but keeps its length.
		tampered[tampered.length / 2] ^= 1;
		assertFalse(Crypto.verify(new String(tampered), a[1], a[1], iv, nonce));
		assertFalse(Crypto.verify(signA, b[1], a[1], iv, nonce));
	}
}
