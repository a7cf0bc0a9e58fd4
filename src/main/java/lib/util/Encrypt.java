/*
 * Bundles static helpers for ciphers, hashing and key derivation, with no shared fields. A
 * ChaCha20 block function written here supplies the one-time key for a Poly1305 tag, which is
 * computed over AAD and data with BigInteger arithmetic. RC4 keeps its state in caller-owned
 * arrays that each call mutates, so initStateRC4 must run first and the keystream continues across
 * calls. The AES, digest, HMAC and PBKDF2 helpers delegate to the JCE. They carry bytes as strings
 * through ISO8859_1, so each char maps to one byte, and they wrap any exception in IOException.
 */
package lib.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化および復号クラス.
 */

public class Encrypt
{
	/* -------------------------- ChaCha20/Poly1305 --------------------------------------------------- */
	
	/**
	 * ChaCha20 ブロック処理を実行します.
	 * 
	 * <pre>
	 * データ 64byte 単位での実行を行います.
	 * </pre>
	 * 
	 * @param key 暗号キー.
	 * @param blockCount ブロック番号.
	 * @param nonce 乱数.
	 * 
	 * @return ブロック処理適用後の暗号化情報.
	 */
	public static byte[] blockCC20(byte[] key, int blockCount, byte[] nonce)
	{
		// Builds the 16-word state: four constant words, eight key words at 4..11, the block
		// counter at 12 and three nonce words at 13..15; key needs at least 32 bytes and nonce at
		// least 12, or indexing throws.
		int[] state = initStateCC20();
		int pos = 4;
		
		for (int loop = 0; loop < 8; ++loop)
		{
			// Packs four key bytes little-endian, e.g. bytes 01 02 03 04 give word 0x04030201; the
			// & 0xff stops negative bytes from sign-extending.
			state[pos++] = ((key[loop * 4 + 0] & 0xff) << 0) | ((key[loop * 4 + 1] & 0xff) << 8) | ((key[loop * 4 + 2] & 0xff) << 16) | ((key[loop * 4 + 3] & 0xff) << 24);
		}
		
		state[pos++] = blockCount;
		
		for (int loop = 0; loop < 3; ++loop)
		{
			state[pos++] = ((nonce[loop * 4 + 0] & 0xff) << 0) | ((nonce[loop * 4 + 1] & 0xff) << 8) | ((nonce[loop * 4 + 2] & 0xff) << 16) | ((nonce[loop * 4 + 3] & 0xff) << 24);
		}
		
		// Keeps a copy of the starting state because the final step adds it back to the scrambled
		// words.
		int[] initialState = new int[state.length];
		System.arraycopy(state, 0, initialState, 0, state.length);
		
		// Each innerCC20 pass does a column round and a diagonal round, so ten passes give the 20
		// ChaCha20 rounds.
		for (int loop = 0; loop < 10; ++loop)
		{
			innerCC20(state);
		}
		
		for (int loop = 0; loop < state.length; ++loop)
		{
			// Adds word by word modulo 2^32; the long mask gives the same wrap as int overflow.
			state[loop] = (int)(((long)state[loop] + initialState[loop]) & 0xffffffffL);
		}
		
		// Serializes the 16 words little-endian into the 64-byte keystream block.
		byte[] output = new byte[state.length * 4];
		
		for (int loop = 0; loop < state.length; ++loop)
		{
			output[loop * 4 + 0] = (byte)(state[loop] & 0x00000000000000ff);
			output[loop * 4 + 1] = (byte)((state[loop] & 0x000000000000ff00) >>> 8);
			output[loop * 4 + 2] = (byte)((state[loop] & 0x0000000000ff0000) >>> 16);
			output[loop * 4 + 3] = (byte)((state[loop] & 0x00000000ff000000) >>> 24);
		}
		
		return output;
	}
	
	/**
	 * Poly1305 タグ取得を実行します.
	 * 
	 * @param key 暗号キー.
	 * @param nonce 乱数.
	 * @param data データ.
	 * @param offset 未使用 (データは先頭から使用します).
	 * @param dataLength データの長さ.
	 * @param aad AAD.
	 * 
	 * @return 暗号化情報.
	 * 
	 * @exception IOException 入出力エラー
	 */
	public static byte[] tagPory1305(byte[] key, byte[] nonce, byte[] data, int offset, int dataLength, byte[] aad) throws IOException
	{
		// Block 0 of the ChaCha20 keystream supplies the one-time Poly1305 key; its first 32 bytes
		// are split into r and s inside the private tagPory1305.
		byte[] keyStream = blockCC20(key, 0, nonce);
		byte[] polyKey = new byte[32];
		System.arraycopy(keyStream, 0, polyKey, 0, polyKey.length);
		
		// Assembles the MAC input in this order: AAD, zero padding to 16 bytes, data, zero padding
		// to 16 bytes, then both lengths as 8-byte little-endian; ISO8859_1 maps each byte to one
		// char and back unchanged.
		StringBuffer buf = new StringBuffer();
		buf.append(new String(aad, "ISO8859_1"));
		
		// Pads to the next multiple of 16, e.g. a 20-byte AAD gives (16-4)%16 = 12 zeros, while 32
		// bytes give 0 rather than 16 because of the outer modulo.
		int padding = (16 - (aad.length % 16)) % 16;
		for (int loop = 0; loop < padding; ++loop)
		{
			buf.append('\0');
		}
		
		buf.append(new String(data, 0, dataLength, "ISO8859_1"));
		
		padding = (16 - (dataLength % 16)) % 16;
		for (int loop = 0; loop < padding; ++loop)
		{
			buf.append('\0');
		}
		
		// The lengths are those of the unpadded AAD and data, so the assembled input always ends
		// on a 16-byte boundary.
		buf.append(new String(calc64bitLE(aad.length), "ISO8859_1"));
		
		buf.append(new String(calc64bitLE(dataLength), "ISO8859_1"));
		
		return tagPory1305(buf.toString().getBytes("ISO8859_1"), polyKey);
	}
	
	/**
	 * ChaCha20 開始の初期値を取得します.
	 * 
	 * @return 初期値.
	 */
	private static int[] initStateCC20()
	{
		// Words 0..3 hold the fixed ChaCha20 constants; blockCC20 overwrites the zeros with key,
		// counter and nonce.
		return new int[]{0x61707865, 0x3320646e, 0x79622d32, 0x6b206574, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000};
	}
	
	/**
	 * ChaCha20 ROTATE処理を実行します.
	 * 
	 * @param state 情報.
	 * @param a1 インデックス1.
	 * @param a2 インデックス2.
	 * @param a3 インデックス3.
	 * @param a4 インデックス4.
	 */
	private static void qroundCC20(int[] state, int a1, int a2, int a3, int a4)
	{
		int a = state[a1];
		int b = state[a2];
		int c = state[a3];
		int d = state[a4];
		
		// Additions wrap modulo 2^32, and the rotations by 16, 12, 8 and 7 use >>> so no sign bits
		// leak into the rotated value.
		a = (int)(((long)a + (long)b) & 0x00000000ffffffffL);
		d ^= a;
		d = (d << 16) | (d >>> 16);
		
		c = (int)(((long)c + (long)d) & 0x00000000ffffffffL);
		b ^= c;
		b = (b << 12) | (b >>> 20);
		
		a = (int)(((long)a + (long)b) & 0x00000000ffffffffL);
		d ^= a;
		d = (d << 8) | (d >>> 24);
		
		c = (int)(((long)c + (long)d) & 0x00000000ffffffffL);
		b ^= c;
		b = (b << 7) | (b >>> 25);
		
		// Writes the four words back so the shared array carries the result into the next quarter
		// round.
		state[a1] = a;
		state[a2] = b;
		state[a3] = c;
		state[a4] = d;
	}
	
	/**
	 * ChaCha20 内部処理を実行します.
	 * 
	 * @param state 情報.
	 */
	private static void innerCC20(int[] state)
	{
		// The first four quarter rounds work on the columns of the 4x4 word matrix and the next
		// four on its diagonals; the order matters because each reads words the previous ones
		// changed.
		qroundCC20(state, 0, 4, 8, 12);
		qroundCC20(state, 1, 5, 9, 13);
		qroundCC20(state, 2, 6, 10, 14);
		qroundCC20(state, 3, 7, 11, 15);
		
		qroundCC20(state, 0, 5, 10, 15);
		qroundCC20(state, 1, 6, 11, 12);
		qroundCC20(state, 2, 7, 8, 13);
		qroundCC20(state, 3, 4, 9, 14);
	}
	
	/**
	 * Poly1305 タグの取得を実行します.
	 * 
	 * @param in 情報.
	 * @param rs 暗号キー.
	 * 
	 * @return タグ情報.
	 */
	private static byte[] tagPory1305(byte[] in, byte[] rs)
	{
		byte[] out = new byte[16];
		
		// Reads r and s as 16-byte little-endian numbers from the two halves of the 32-byte key.
		BigInteger r = new BigInteger("0");
		BigInteger s = new BigInteger("0");
		for (int index = 0; index < 16; ++index)
		{
			r = r.add(new BigInteger("" + (rs[index] & 0xff)).shiftLeft(index * 8));
			s = s.add(new BigInteger("" + (rs[index + 16] & 0xff)).shiftLeft(index * 8));
		}
		// Clamps r as Poly1305 requires by clearing the bits outside the mask.
		r = r.and(new BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16));
		
		BigInteger a = new BigInteger("0");
		BigInteger p = new BigInteger("1").shiftLeft(130).subtract(new BigInteger("5")); 
		
		// Splits the input into 16-byte blocks, the last possibly shorter, e.g. 40 bytes give 3
		// blocks with 8 bytes in the last; empty input gives 0 blocks and a tag equal to s alone.
		int count = (int)Math.ceil((double)in.length / (double)16);
		for (int loop = 1; loop <= count; ++loop)
		{
			// Starting n at 1 and shifting in bytes from the block's end makes n the little-endian
			// block with a 1 byte above it, e.g. bytes 01 02 03 give 0x01030201.
			BigInteger n = new BigInteger("1");
			
			int messageSize = (loop == count) ? (in.length - ((loop - 1) * 16)) : 16;
			for (int index = 16 * (loop - 1) + messageSize - 1; index >= 16 * (loop - 1); --index)
			{
				n = n.shiftLeft(8).add(new BigInteger("" + (in[index] & 0xff)));
			}
			
			// Accumulator step: a = (a + n) * r mod (2^130 - 5).
			a = r.multiply(a.add(n)).remainder(p);
		}
		
		a = a.add(s);
		
		// Emits the low 16 bytes little-endian, which drops everything above 2^128.
		for (int loop = 0; loop < 16; ++loop)
		{
			out[loop] = (byte)a.and(new BigInteger("255")).intValue();
			a = a.shiftRight(8);
		}
		
		return out;
	}
	
	/**
	 * 64bit LE情報を取得します.
	 * 
	 * @param value 値.
	 * 
	 * @return LE情報.
	 */
	private static byte[] calc64bitLE(long value)
	{
		// Writes the value least significant byte first, e.g. 300 gives 2C 01 00 00 00 00 00 00.
		byte[] buf = new byte[8];
		for (int loop = 0; loop < buf.length; ++loop)
		{
			buf[loop] = (byte)(value & 0xffL);
			value = value >> 8;
		}
		
		return buf;
	}
	
	/* -------------------------- AES --------------------------------------------------- */
	
	/**
	 * AES暗号を取得します.
	 * 
	 * <pre>
	 * encodeAes(String,String,String)は、AES暗号アルゴリズムを用い入力文字列の暗号を取得するメソッドです。
	 * 入力文字列は ISO8859_1 として扱います。
	 * </pre>
	 * 
	 * @param key 暗号キー。
	 * @param iv 初期化ベクター。
	 * @param plainText 暗号対象文字列。
	 * 
	 * @return 暗号文字列。
	 * 
	 * @exception IOException IOエラー。
	 */
	public static String encodeAes(String key, String iv, String plainText) throws IOException
	{
		try
		{
			// Each char becomes one byte under ISO8859_1, so the key's length in chars sets the
			// AES key size, which must be 16, 24 or 32.
			byte[] keyBuffer = key.getBytes("ISO8859_1");
			byte[] ivBuffer = iv.getBytes("ISO8859_1");
			byte[] targetBuffer = plainText.getBytes("ISO8859_1");
			
			Cipher cipher = initEncryptAes(keyBuffer, ivBuffer);
			
			// CBC with PKCS5 padding always adds 1 to 16 bytes, e.g. 5 bytes encrypt to 16 and 16
			// bytes encrypt to 32.
			byte[] encryptBuffer = cipher.doFinal(targetBuffer);
			
			// Returns the raw ciphertext bytes as ISO8859_1 chars, not Base64, so decodeAes can
			// turn them back into the same bytes.
			return new String(encryptBuffer, "ISO8859_1");
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	/**
	 * AES暗号を元に戻します.
	 * 
	 * @param key 暗号キー。
	 * @param iv 初期化ベクター。
	 * @param cipherText 暗号文字列。
	 * 
	 * @return 暗号対象文字列。
	 * 
	 * @exception IOException IOエラー。
	 */
	public static String decodeAes(String key, String iv, String cipherText) throws IOException
	{
		try
		{
			byte[] keyBuffer = key.getBytes("ISO8859_1");
			byte[] ivBuffer = iv.getBytes("ISO8859_1");
			byte[] encryptBuffer = cipherText.getBytes("ISO8859_1");
			
			Cipher cipher = initDecryptAes(keyBuffer, ivBuffer);

			// A wrong key, a wrong IV or altered ciphertext usually fails the padding check here
			// and surfaces as IOException.
			byte[] targetBuffer = cipher.doFinal(encryptBuffer);
			
			return new String(targetBuffer, "ISO8859_1");
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	/**
	 * AES暗号・暗号オブジェクトを取得します.
	 * 
	 * @param key 暗号キー。
	 * @param iv 初期化ベクター。
	 * 
	 * @return 暗号化オブジェクト。
	 * 
	 * @exception IOException IOエラー。
	 */
	private static Cipher initEncryptAes(byte[] key, byte[] iv) throws IOException
	{
		try
		{
			// An IV longer than 16 bytes is cut to its first 16; a shorter one makes init throw,
			// and the catch wraps that error.
			if(iv.length > 16)
			{
				byte[] workBuffer = new byte[16];
				System.arraycopy(iv, 0, workBuffer, 0, workBuffer.length);
				iv = workBuffer;
			}
			
			final String ALGO = "AES";

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			SecretKeySpec secretKey = new SecretKeySpec(key, ALGO);

			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			
			return cipher;
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	/**
	 * AES復号・暗号オブジェクトを取得します.
	 * 
	 * @param key 暗号キー。
	 * @param iv 初期化ベクター。
	 * 
	 * @return 復号オブジェクト。
	 * 
	 * @exception IOException IOエラー。
	 */
	private static Cipher initDecryptAes(byte[] key, byte[] iv) throws IOException
	{
		try
		{
			// Trims the IV exactly as initEncryptAes does, so both sides use the same 16 bytes.
			if(iv.length > 16)
			{
				byte[] workBuffer = new byte[16];
				System.arraycopy(iv, 0, workBuffer, 0, workBuffer.length);
				iv = workBuffer;
			}
			
			final String ALGO = "AES";

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			SecretKeySpec secretKey = new SecretKeySpec(key, ALGO);

			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			
			return cipher;
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	
	/* -------------------------- RC4 --------------------------------------------------- */
	
	/**
	 * RC4アルゴリズムを実行します.
	 * 
	 * @param state ステータス情報.
	 * @param workSbox SBOX情報.
	 * @param input 入力データ.
	 * @param sind 開始インデックス.
	 * @param len データのレングス.
	 * @param output 未使用.
	 * 
	 * @return 実行後のデータを返却します.
	 */
	public static byte[] executeRC4(final int state[], final byte workSbox[], byte input[], int sind, int len, byte output[])
	{
		// XORs len keystream bytes with input from sind onward into a new array; because XOR
		// undoes itself, the same call decrypts. state and workSbox advance in place.
		byte outputBuffer[] = new byte[len];
		
		for(int roop1 = 0; roop1 < len; roop1 ++)
		{
			byte n = calcByteRC4(state, workSbox);
			outputBuffer[roop1] = (byte)(input[sind + roop1] ^ n);
		}
		
		return outputBuffer;
	}
	
	/**
	 * RC4アルゴリズムの初期状態を取得します.
	 * 
	 * @param key 対象キー.
	 * 
	 * @return 初期ステータスを返却します.
	 */
	public static byte[] initStateRC4(final byte[] key)
	{
		// Starts from the identity permutation 0..255, then swaps each slot with one chosen by the
		// key.
		byte state[] = new byte[256];
		
		for (int roop1 = 0; roop1 < 256; roop1 ++)
		{
			state[roop1] = (byte)roop1;
		}
		
		int keyPos = 0;
		int swapPos = 0;
		
		for (int roop1 = 0; roop1 < 256; roop1 ++) 
		{
			int value = state[roop1] & 0xff;
			
			// + binds tighter than &, so the whole sum is reduced modulo 256; an empty key throws
			// at key[0].
			swapPos = (key[keyPos] & 0xff) + swapPos + value & 0xff;
			int swapValue = state[swapPos] & 0xff;
			
			state[swapPos] = (byte)value;
			state[roop1] = (byte)swapValue;
			
			// Cycles through the key, e.g. a 5-byte key is reused 51 full times over the 256
			// steps.
			keyPos ++;
			
			if (keyPos >= key.length)
			{
				keyPos = 0;
			}
		}
		
		return state;
	}
	
	/**
	 * RC4アルゴリズムの1byte状態を取得します.
	 * 
	 * @param state 対象ステータス.
	 * @param state1 ステータス情報.
	 * 
	 * @return 取得状態を返却します、.
	 */
	public static byte calcByteRC4(final int[] state, final byte[] state1)
	{
		// state[0] holds index i and state[1] holds index j; both should start at 0 with a box
		// from initStateRC4. Both arrays are updated in place, so the next call continues the
		// stream. Locally, j holds S[i] and k holds the new j.
		int j = 0;
		int i = state[0];
		int k = state[1];
		
		i = i + 1 & 0xff;
		j = state1[i] & 0xff;
		k = j + k & 0xff;
		
		int swapValue = state1[k] & 0xff;
		
		state[0] = i;
		state[1] = k;
		
		state1[k] = (byte)j;
		state1[i] = (byte)swapValue;
		
		// After the swap, the output byte is read at (old S[i] + old S[j]) mod 256.
		j = j + swapValue & 0xff;
		
		byte result = state1[j];
		
		return result;
	}
	
	
	/* -------------------------- MD5 / HMAC_SHA2 --------------------------------------------------- */
	
	/**
	 * MD5アルゴリズムでハッシュを取得します.
	 * 
	 * @param source 対象文字列.
	 * 
	 * @return ハッシュ文字列を返却します.
	 * 
	 * @exception IOException IOエラー.
	 */
	public static String generateMD5(final String source) throws IOException
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			
			// Hashes the ISO8859_1 bytes and returns the 16-byte digest as raw chars, not hex.
			byte check[] = source.getBytes("ISO8859_1");
			messageDigest.update(check, 0, check.length);
			
			byte secret[] = new byte[16];
			
			int index = messageDigest.digest(secret, 0, secret.length);
			
			return new String(secret, 0, index, "ISO8859_1");
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	/**
	 * HMAC-SHA256アルゴリズムでハッシュを取得します.
	 * 
	 * @param key キー情報.
	 * @param source 対象文字列.
	 * 
	 * @return ハッシュ文字列を返却します.
	 * 
	 * @exception IOException IOエラー.
	 */
	public static String generateHmacSha256(final String key, final String source) throws IOException
	{
		try
		{
			final String algo = "HmacSHA256";
			
			// An empty key makes SecretKeySpec throw IllegalArgumentException, which the catch
			// turns into IOException.
			SecretKeySpec keyInfo = new SecretKeySpec(key.getBytes("ISO8859_1"), algo);
			
			Mac mac = Mac.getInstance(algo);
			mac.init(keyInfo);
			
			// Returns the 32-byte MAC as raw ISO8859_1 chars.
			byte[] bytes = mac.doFinal(source.getBytes("ISO8859_1"));
			
			return new String(bytes, "ISO8859_1");
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	/**
	 * HMAC-SHA384アルゴリズムでハッシュを取得します.
	 * 
	 * @param key キー情報.
	 * @param source 対象文字列.
	 * 
	 * @return ハッシュ文字列を返却します.
	 * 
	 * @exception IOException IOエラー.
	 */
	public static String generateHmacSha384(final String key, final String source) throws IOException
	{
		try
		{
			final String algo = "HmacSHA384";
			
			SecretKeySpec keyInfo = new SecretKeySpec(key.getBytes("ISO8859_1"), algo);
			
			Mac mac = Mac.getInstance(algo);
			mac.init(keyInfo);
			
			// Works like generateHmacSha256 but returns 48 bytes as chars.
			byte[] bytes = mac.doFinal(source.getBytes("ISO8859_1"));
			
			return new String(bytes, "ISO8859_1");
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	
	/* -------------------------- SHA256/384 --------------------------------------------------- */
	
	/**
	 * SHA-256アルゴリズムでハッシュを取得します.
	 * 
	 * @param source 対象文字列.
	 * 
	 * @return ハッシュ文字列を返却します.
	 * 
	 * @exception IOException IOエラー.
	 */
	public static String generateSha256(final String source) throws IOException
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			
			messageDigest.update(source.getBytes("ISO8859_1"));
			
			// Returns the 32 digest bytes as raw chars.
			byte[] bytes = messageDigest.digest();
			
			return new String(bytes, "ISO8859_1");
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	/**
	 * SHA-384アルゴリズムでハッシュを取得します.
	 * 
	 * @param source 対象文字列.
	 * 
	 * @return ハッシュ文字列を返却します.
	 * 
	 * @exception IOException IOエラー.
	 */
	public static String generateSha384(final String source) throws IOException
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-384");
			
			messageDigest.update(source.getBytes("ISO8859_1"));
			
			// Returns the 48 digest bytes as raw chars.
			byte[] bytes = messageDigest.digest();
			
			return new String(bytes, "ISO8859_1");
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	
	/* -------------------------- PBKDF2 --------------------------------------------------- */
	
	/**
	 * PBKDF2アルゴリズムでハッシュを取得します.
	 * 
	 * PBKDF2WithHmacSHA256 鍵長 32byte
	 * 
	 * @param passwordAES saltInfo.
	 * @param enpassword PWD.
	 * 
	 * @return ハッシュ文字列を返却します.
	 * 
	 * @exception IOException IOエラー.
	 */
	public static String createPbkdf2(final String passwordAES, final String enpassword) throws IOException
	{
		try
		{
			final String ALGORITHM = "PBKDF2WithHmacSHA256";
			final int iterationCount = 10000;
			// keyLength is in bits, so 256 yields a 32-byte key after 10000 HMAC-SHA256
			// iterations.
			final int keyLength = 256;

			// The first argument is used as the salt and the second as the password.
			PBEKeySpec keySpec = new PBEKeySpec(enpassword.toCharArray(), passwordAES.getBytes("ISO8859_1"), iterationCount, keyLength);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
			byte[] ekey = keyFactory.generateSecret(keySpec).getEncoded();

			return new String(ekey, "ISO8859_1");
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
}
