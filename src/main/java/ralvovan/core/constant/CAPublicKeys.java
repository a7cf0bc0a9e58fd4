/*
 * Collects the public keys and X.509 certificates of the platform's trusted certificate
 * authorities once, when the class is first initialized, and exposes them in two static lists. The
 * static initializer picks a loader from the java.vendor property. On Android it parses each PEM
 * file in the system certificate directory; elsewhere it reads every entry of the JRE cacerts
 * keystore. Both loaders append while holding the LIST lock and add each key together with its
 * certificate, so the two lists stay index-aligned.
 */
package ralvovan.core.constant;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import lib.io.IOHandler;
import lib.util.Util;

public class CAPublicKeys {

	/**
	 * Public key of each loaded certificate; entry i belongs to the certificate at entry i of CAs.
	 */
	public static final List<PublicKey> LIST = new ArrayList<PublicKey>();

	public static final List<X509Certificate> CAs = new ArrayList<X509Certificate>();

	/**
	 * Loads the trusted CA certificates of the running platform, reading the
	 * Android certificate directory or the JRE cacerts keystore.
	 */
	static {

		if (System.getProperty("java.vendor").toLowerCase().contains("android")) {
			loadCAPublicKeyAndroid();
		} else {
			loadCAPublicKeyPC();
		}
	}

	/**
	 * Parses an X.509 certificate.
	 */
	public static X509Certificate parseX509Certificate(byte[] certificate) throws Exception {
		ByteArrayInputStream target = new ByteArrayInputStream(certificate);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(target);
	}

	/**
	 * Reads a PEM text file, strips its armor with omit, and base64-decodes the body before
	 * parsing it.
	 */
	private static X509Certificate parseX509Certificate(String filePath) throws Exception {
		return parseX509Certificate(Util.decodeBase64(omit(IOHandler.inputTextFile(filePath))));
	}

	/**
	 * Loads the system CA certificates installed on Android from the PEM files of
	 * the certificate directory.
	 */
	private static void loadCAPublicKeyAndroid() {

		try {
			synchronized (LIST) {

				String cacertsDirPath = "/system/etc/security/cacerts";

				File file = new File(cacertsDirPath);
				// Falls back to the second directory when the first does not exist; the second
				// directory is used without its own existence check.
				if (!file.exists()) {
					cacertsDirPath = "/apex/com.android.conscrypt/cacerts";
					file = new File(cacertsDirPath);
				}

				if (Statics.stdout) {
					System.out.println("#cacertsDirPath: " + cacertsDirPath);
				}

				String[] fileList = file.list();

				for (int i = 0; i < fileList.length; i++) {
					String filePath = cacertsDirPath + "/" + fileList[i];
					// A file that fails to read or parse is skipped, so one bad file does not stop
					// the rest of the directory from loading.
					try {
						X509Certificate certificate = parseX509Certificate(filePath);
						if (Statics.stdout) {
							System.out.println("#certificate: " + certificate.getSubjectX500Principal().getName());
						}
						PublicKey pubkey = certificate.getPublicKey();
						LIST.add(pubkey);
						CAs.add(certificate);
					} catch (Exception e) {
						if (Statics.stdout) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}

	}

	private static void loadCAPublicKeyPC() {

		try {
			synchronized (LIST) {

				String javaHome = System.getProperty("java.home");
				String cacertsFilePath = javaHome + "/lib/security/cacerts";

				if (Statics.stdout) {
					System.out.println("#cacertsFilePath: " + cacertsFilePath);
				}

				// changeit is the default password of the JRE cacerts keystore.
				char[] cacertsPassword = "changeit".toCharArray();
				File file = new File(cacertsFilePath);
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				KeyStore jks = KeyStore.getInstance(KeyStore.getDefaultType());
				try {
					jks.load(in, cacertsPassword);
				} finally {
					in.close();
				}
				Enumeration<String> aliases = jks.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					try {
						// An entry that is not an X.509 certificate makes the cast throw, and that
						// entry is skipped.
						X509Certificate certificate = (X509Certificate) jks.getCertificate(alias);
						if (Statics.stdout) {
							System.out.println("#certificate: " + certificate.getSubjectX500Principal().getName());
						}
						PublicKey pubkey = certificate.getPublicKey();
						LIST.add(pubkey);
						CAs.add(certificate);
					} catch (Exception e) {
						if (Statics.stdout) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			if (Statics.stdout) {
				e.printStackTrace();
			}
		}
	}

	private static String omit(String pemText) {
		// Keeps the text up to the END marker, then removes every -----...----- marker and every
		// line break, so a BEGIN line, base64 lines and an END line reduce to the joined base64
		// body. Without an END marker, indexOf returns -1 and substring throws.
		return pemText.substring(0, pemText.indexOf("-----END CERTIFICATE----")).replaceAll("-----.+?-----", "")
				.replaceAll("\\r?\\n", "").trim();
	}

}
