/*
 * Provides key exchange, signing, key derivation and wire-framing helpers for a handshake between
 * a proxy and a relay. Binary values travel as ISO-8859-1 strings with one char per byte, so keys,
 * signatures and secrets convert to and from byte arrays without loss. A caller generates an EC
 * key pair, derives a shared secret with the peer's public key, signs or verifies a public key
 * plus iv and nonce, and expands secrets through the HKDF helpers. The read methods take
 * length-prefixed fields off a stream and can echo every consumed byte into a StringBuffer as a
 * transcript.
 */
package ralvovan.core.constant;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import lib.util.Encrypt;
import lib.util.Util;

public class Crypto implements ParamNames, CoreTypes {

	public static final String ECDH_PARAM_SECP256R1 = "secp256r1";
	public static final String ECDH_PARAM_SECP384R1 = "secp384r1";

	public static final String SIGNATURE_ALGORITHM_RSA = "SHA256withRSA";
	public static final String SIGNATURE_ALGORITHM_ECDSA = "SHA256WithECDSA";
	public static final int SIGNATURE_ALGORITHM_ID_RSA = 1025;
	public static final int SIGNATURE_ALGORITHM_ID_ECDSA = 1027;

	public static final int HANDSHAKE_MSG_TYPE_PROXY_HELLO = 1;
	public static final int HANDSHAKE_MSG_TYPE_RELAY_HELLO = 2;
	public static final int HANDSHAKE_MSG_TYPE_PROXY_SIGNATURE = 3;
	public static final int HANDSHAKE_MSG_TYPE_RELAY_FINISHED = 4;
	public static final int HANDSHAKE_MSG_TYPE_PROXY_FINISHED = 5;

	public static final String DEFAULT_SECRET_KEY_HASH_TYPE = "sha256";
	public static final int DEFAULT_SECRET_KEY_HASH_LENGTH = 32;

	public static final int DEFAULT_IV_LENGTH = 16;
	public static final int DEFAULT_NONCE_LENGTH = DEFAULT_SECRET_KEY_HASH_LENGTH;

	public static String[] generateKeyPairECDH() throws Exception {
		return generateKeyPairECDH(ECDH_PARAM_SECP256R1);
	}

	/**
	 * Returns { PKCS#8 private key, X.509 public key } as byte-per-char strings;
	 * generateSecretKeyECDH and sign parse exactly these encodings. An unknown curve name makes
	 * initialize throw.
	 */
	public static String[] generateKeyPairECDH(String paramSpec) throws Exception {

		try {

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
			ECGenParameterSpec ecSpec = new ECGenParameterSpec(paramSpec);
			keyGen.initialize(ecSpec);
			KeyPair keypair = keyGen.generateKeyPair();
			byte[] prvKeybts = keypair.getPrivate().getEncoded();
			byte[] cliPubkey = keypair.getPublic().getEncoded();
			String prvKey = new String(prvKeybts, 0, prvKeybts.length, "ISO8859_1");
			String pubKey = new String(cliPubkey, 0, cliPubkey.length, "ISO8859_1");

			return new String[] { prvKey, pubKey };

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Each side gets the same raw ECDH secret from its own private key and the other side's public
	 * key. The secret is 32 bytes for secp256r1 and 48 bytes for secp384r1. Keys on different
	 * curves make doPhase throw.
	 */
	public static String generateSecretKeyECDH(String privKey, String pubKey) throws Exception {

		try {

			byte[] prvKeybts = privKey.getBytes("ISO8859_1");
			byte[] cliPubkey = pubKey.getBytes("ISO8859_1");

			KeyFactory keyFactory = KeyFactory.getInstance("EC");
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(prvKeybts)));
			ka.doPhase(keyFactory.generatePublic(new X509EncodedKeySpec(cliPubkey)), true);
			byte[] secretKey = ka.generateSecret();
			return new String(secretKey, 0, secretKey.length, "ISO8859_1");

		} catch (Exception e) {
			throw e;
		}
	}

	public static String sign(String privKey, String pubKey, String iv, String nonce) {
		try {
			if (privKey == null || privKey.length() == 0)
				return "";
			// privKey is parsed as the PKCS#8 private key, and pubKey + iv + nonce is the signed data.
			// Verification must join the same three values in the same order.
			byte[] bt = sign(privKey, pubKey + iv + nonce, SIGNATURE_ALGORITHM_ECDSA);
			return new String(bt, 0, bt.length, "ISO8859_1");
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * The algorithm name selects the key factory. A name other than the two constants leaves
	 * keyalgo empty, so KeyFactory.getInstance throws.
	 */
	public static byte[] sign(String privKey, String data, String algorithm) throws Exception {

		String keyalgo = "";
		if (algorithm.equals(SIGNATURE_ALGORITHM_ECDSA)) {
			keyalgo = "EC";
		} else if (algorithm.equals(SIGNATURE_ALGORITHM_RSA)) {
			keyalgo = "RSA";
		}

		byte[] privKeybts = privKey.getBytes("ISO8859_1");
		byte[] databts = data.getBytes("ISO8859_1");

		KeyFactory keyFactory = KeyFactory.getInstance(keyalgo);
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privKeybts)));
		signer.update(databts);
		return signer.sign();
	}

	public static boolean verify(String sign, String publicKey, String pubKey, String iv, String nonce) {
		try {
			// Here publicKey is parsed as the X.509 public key, and pubKey + iv + nonce is the
			// signed data.
			return verify(sign, publicKey, pubKey + iv + nonce, SIGNATURE_ALGORITHM_ECDSA);
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Maps the numeric ids to algorithm names; an unknown id passes an empty name, which the
	 * string overload turns into false.
	 */
	public static boolean verify(String sign, String publicKey, String data, int algorithm_id) {
		String name = "";
		if (algorithm_id == SIGNATURE_ALGORITHM_ID_RSA) {
			name = SIGNATURE_ALGORITHM_RSA;
		} else if (algorithm_id == SIGNATURE_ALGORITHM_ID_ECDSA) {
			name = SIGNATURE_ALGORITHM_ECDSA;
		}
		return Crypto.verify(sign, publicKey, data, name);
	}

	/**
	 * Returns false both for a bad signature and for any parse or provider failure, so callers
	 * cannot tell the two apart.
	 */
	public static boolean verify(String sign, String publicKey, String data, String algorithm) {

		try {

			String keyalgo = "";
			if (algorithm.equals(SIGNATURE_ALGORITHM_ECDSA)) {
				keyalgo = "EC";
			} else if (algorithm.equals(SIGNATURE_ALGORITHM_RSA)) {
				keyalgo = "RSA";
			}

			byte[] signbts = sign.getBytes("ISO8859_1");
			byte[] publicKeybts = publicKey.getBytes("ISO8859_1");
			byte[] databts = data.getBytes("ISO8859_1");

			KeyFactory keyFactory = KeyFactory.getInstance(keyalgo);
			Signature verifier = Signature.getInstance(algorithm);
			verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(publicKeybts)));
			verifier.update(databts);
			return verifier.verify(signbts);

		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Returns a random 256-bit probable prime as 64 lowercase hex digits, left-padded with zeros
	 * if it is shorter, or null on failure.
	 */
	public static String random() {
		try {
			String text = BigInteger.probablePrime(256, new SecureRandom()).toString(16);
			int ramains = 64 - text.length();
			for (int i = 0; i < ramains; i++) {
				text = "0" + text;
			}
			return text;
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Computes the HMAC of text under key: SHA-256 for a null, empty or sha256 type, and SHA-384
	 * for sha384. Any other type returns an empty string.
	 */
	public static String HKDF_Extract(String key, String text, String type) throws Exception {

		if (type == null || type.length() == 0 || type.equals(DEFAULT_SECRET_KEY_HASH_TYPE)) {
			return Encrypt.generateHmacSha256(key, text);
		} else if (type.equals("sha384")) {
			return Encrypt.generateHmacSha384(key, text);
		}

		return "";

	}

	/**
	 * Chains HMAC blocks: block 1 = HMAC(key, text + char 1), and block n = HMAC(key, block n-1 +
	 * text + char n). Blocks are appended until output reaches length, then output is cut to
	 * length. For example, with 64-character blocks and length 100, the loop runs twice and the
	 * second block is cut to 36 characters.
	 */
	public static String HKDF_Expand(String key, String text, int length, String type) throws Exception {

		String output = "";
		String block = "";
		char i = 0;

		if (type == null || type.length() == 0 || type.equals(DEFAULT_SECRET_KEY_HASH_TYPE)) {

			while (output.length() < length) {
				i++;
				block = Encrypt.generateHmacSha256(key, block + text + (new String(new char[] { i })));
				output += block;
			}

		} else if (type.equals("sha384")) {

			while (output.length() < length) {
				i++;
				block = Encrypt.generateHmacSha384(key, block + text + (new String(new char[] { i })));
				output += block;
			}

		}

		// For an unknown type no block is made, so output is empty and substring throws for any
		// length above zero.
		return output.substring(0, length);

	}

	public static String HKDF_Expand_Label(String secret, String label, String text, int length, String type)
			throws Exception {

		// length (2 bytes) + prefixed label + context, each with a 1-byte length
		String fullLabel = APP_CODE_NAME + " " + label;
		// Example: length 32 and label "key" give 0x00 0x20, then 11, then "ralvovan key", then the
		// context length and context. Lengths above 255 keep only their low byte.
		label = createInteger(length, 2) + createInteger(fullLabel.length(), 1) + fullLabel
				+ createInteger(text.length(), 1) + text;

		// The assembled string is the info input, and length is both encoded inside it and the
		// number of characters returned.
		return HKDF_Expand(secret, label, length, type);

	}

	/**
	 * Hashes the transcript text first and passes the digest as the label context, so any change
	 * in the transcript bytes yields a different key.
	 */
	public static String Derive_Secret(String secret, String label, String text, int length, String type)
			throws Exception {
		String hash = Transcript_Hash(text, type);
		return HKDF_Expand_Label(secret, label, hash, length, type);
	}

	public static String Transcript_Hash(String text, String type) throws Exception {

		if (type == null || type.length() == 0 || type.equals(DEFAULT_SECRET_KEY_HASH_TYPE)) {
			return Encrypt.generateSha256(text);
		} else if (type.equals("sha384")) {
			return Encrypt.generateSha384(text);
		}

		return "";

	}

	/**
	 * Reads a 2-byte length through readInteger, then that many bytes. If the stream ends early,
	 * the loop stops and the unread tail stays zero while the array keeps its full length. When sb
	 * is not null, every byte is appended to it, the prefix included.
	 */
	public static byte[] readBytes(InputStream is, StringBuffer sb) throws IOException {

		int len = readInteger(is, 2, sb);
		byte[] bts = new byte[len];

		for (int i = 0; i < bts.length; i++) {

			int b = is.read();

			if (b == -1) {
				break;
			}

			bts[i] = (byte) b;

			if (sb != null) {
				sb.append((char) (bts[i] & 0xFF));
			}

		}

		return bts;

	}

	/**
	 * Uses the same framing as readBytes and returns the bytes as a byte-per-char string.
	 */
	public static String readText(InputStream is, StringBuffer sb) throws IOException {

		int len = readInteger(is, 2, sb);
		byte[] bts = new byte[len];

		for (int i = 0; i < bts.length; i++) {

			int b = is.read();

			if (b == -1) {
				break;
			}

			bts[i] = (byte) b;

			if (sb != null) {
				sb.append((char) (bts[i] & 0xFF));
			}

		}

		return new String(bts, 0, bts.length, "ISO8859_1");

	}

	public static String readHex(InputStream is, StringBuffer sb) throws IOException {

		int len = readInteger(is, 2, sb);
		byte[] bts = new byte[len];

		for (int i = 0; i < bts.length; i++) {

			int b = is.read();

			if (b == -1) {
				break;
			}

			bts[i] = (byte) b;

			if (sb != null) {
				sb.append((char) (bts[i] & 0xFF));
			}

		}

		return Util.toHex(new String(bts, 0, bts.length, "ISO8859_1"));

	}

	/**
	 * Reads a 2-byte count first, then an integer of that many bytes.
	 */
	public static int readInteger(InputStream is, StringBuffer sb) throws IOException {
		return readInteger(is, -1, sb);
	}

	public static int readInteger(InputStream is, int length, StringBuffer sb) throws IOException {

		if (length <= -1) {
			length = readInteger(is, 2, sb);
		}

		byte[] bts = new byte[length];

		for (int i = 0; i < bts.length; i++) {

			int b = is.read();

			if (b == -1) {
				break;
			}

			bts[i] = (byte) b;

			if (sb != null) {
				sb.append((char) (bts[i] & 0xFF));
			}

		}

		return Util.calcBytes2Int(bts, 0, bts.length);

	}

	/**
	 * Prefixes text with its length as two big-endian chars, so "abc" becomes 0x00 0x03 a b c. For
	 * lengths above 65535 only the low 16 bits are kept.
	 */
	public static String createValue(String text) {
		int size = text.length();
		char[] chrs_len = new char[] { (char) (size >>> 8 & 0xFF), (char) (size & 0xFF) };
		String value = new String(chrs_len) + text;
		return value;
	}

	/**
	 * Writes value big-endian into length bytes, most significant first, so createInteger(300, 2)
	 * gives 0x01 0x2C. Bits beyond length bytes are dropped, and a negative value fills the upper
	 * bytes with 0xFF through the arithmetic shift.
	 */
	public static String createInteger(int value, int length) throws Exception {

		byte[] bts = new byte[length];

		for (int i = 0; i < bts.length; i++) {
			bts[bts.length - i - 1] = (byte) (value & 0xFF);
			value = value >> 8;
		}

		return new String(bts, "ISO8859_1");

	}

}
