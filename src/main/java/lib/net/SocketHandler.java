/*
 * Opens TCP client connections and TCP server sockets, optionally layered with TLS, and reads
 * certificates, private keys and public keys out of key store files. Every client overload funnels
 * into the fullest createSocket, which connects, sets the read timeout and, for TLS, hands the
 * connected socket to the fullest createSSLSocket. That method builds an SSLContext, filters
 * protocols, applies cipher suites, SNI and hostname checks, then completes the handshake before
 * returning. The static stdout flag is shared state that switches diagnostic printing on in the
 * client TLS path and in SSLTrustManager. Helpers format sockets as debug strings and list network
 * interfaces.
 */
package lib.net;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import lib.util.Util;

//****************************************************************************
//説明 : TCPソケットを操作します。
//****************************************************************************
public class SocketHandler {	
	// 標準出力
	public static boolean stdout = false;


	// ソケットを作成します。
	public static Socket createSocket(String address, int port, int timeoutsec)
		throws IOException
	{
		// A connect timeout of -1 selects the connect without a timeout. The read timeout is in
		// seconds, and no TLS or trust manager is used.
		return createSocket(address, port, false, -1, timeoutsec, null, null, null);
	 }

	// ソケットを作成します。
	public static Socket createSocket(String address, int port, int contimeoutsec, int timeoutsec)
		throws IOException
	{
		return createSocket(address, port, false, contimeoutsec, timeoutsec, null, null, null);
	 }

	// ソケットを作成します。
	public static Socket createSocket(String address, int port, boolean ssl, int contimeoutsec, int timeoutsec)
		throws IOException
	{
		return createSocket(address, port, ssl, contimeoutsec, timeoutsec, null, null, null);
	 }

	// ソケットを作成します。
	public static Socket createSocket(String address, int port, boolean ssl, int contimeoutsec, int timeoutsec, TrustManager trustManager, String keyManagerAlgorithm, String sslProtocol)
		throws IOException
	{
		// trustAll is derived from the argument: passing any TrustManager turns trustAll on so it
		// gets installed. Passing null keeps the platform trust store and HTTPS hostname
		// verification.
		return createSocket(address, port, ssl, contimeoutsec, timeoutsec, trustManager, keyManagerAlgorithm, sslProtocol, null, trustManager != null);
	}

	// ソケットを作成します。
	public static Socket createSocket(String address, int port, boolean ssl, int contimeoutsec, int timeoutsec, TrustManager trustManager, String keyManagerAlgorithm, String sslProtocol, String[] notProtocols, boolean trustAll)
		throws IOException
	{
		// Null key store path and type mean no key store file is read for a client certificate.
		return createSocket(address, port, ssl, contimeoutsec, timeoutsec, trustManager, keyManagerAlgorithm, sslProtocol, notProtocols, null, null, trustAll);
	}

	// ソケットを作成します。
	public static Socket createSocket(String address, int port, boolean ssl, int contimeoutsec, int timeoutsec, TrustManager trustManager, String keyManagerAlgorithm, String sslProtocol, String[] notProtocols, String keyStorePath, String keyStoreType, boolean trustAll)
		throws IOException
	{
		try {
			// ソケットをオープンします。
			Socket socket = null;
			// A negative value takes the constructor that connects without a time limit. Zero goes
			// to the else branch, where connect(..., 0) waits indefinitely. For example, 5 becomes
			// a 5000 ms connect limit.
			if (contimeoutsec < 0) {
				socket = new Socket(address, port);
			} else {
				InetSocketAddress socketAddress = new InetSocketAddress(address, port);
				socket = new Socket();
				socket.connect(socketAddress, contimeoutsec * 1000);
			}
			// Seconds become milliseconds, and 0 means reads never time out. timeoutsec must stay
			// at or below 2147483 for the product to fit in an int. A negative value makes
			// setSoTimeout throw IllegalArgumentException, which the generic catch below wraps.
			socket.setSoTimeout(timeoutsec * 1000);

			// SSLの場合
			if (ssl) {
				// keyStorePassword is passed as null, so the key store loading branch in
				// createSSLSocket is skipped; keyStoreType still chooses the KeyStore type. The
				// returned SSLSocket has already completed its handshake.
				return createSSLSocket(socket, keyManagerAlgorithm, trustManager, trustAll, sslProtocol, null, notProtocols, keyStorePath, keyStoreType, null);
			}

			// ソケットを返します。
			return socket;
		}
		catch (IOException e) {
			// IOExceptions pass through unchanged. Any other exception, such as a
			// GeneralSecurityException from the TLS setup, becomes an IOException, so callers only
			// handle one type.
			throw e;
		}
		catch (Exception e){
			// Only the original exception's toString text survives as the message; no cause is
			// attached.
			throw new IOException(""+e);
		}
	}


	// SSLソケットを作成します。
	public static SSLSocket createSSLSocket(Socket socket)
		throws IOException
	{
		// With every option null, trustAll is false, so the default trust store and HTTPS hostname
		// verification apply.
		return createSSLSocket(socket, null, null, null);
	}

	// SSLソケットを作成します。
	public static SSLSocket createSSLSocket(Socket socket, TrustManager trustManager, String sslProtocol, String sniHostName)
		throws IOException
	{
		return createSSLSocket(socket, null, trustManager, trustManager != null, sslProtocol, sniHostName, null, null, null, null);
	}

	// SSLソケットを作成します。
	public static SSLSocket createSSLSocket(Socket socket, String keyManagerAlgorithm, TrustManager trustManager, boolean trustAll, String sslProtocol, String sniHostName, String[] notProtocols, String keyStorePath, String keyStoreType, String keyStorePassword)
		throws IOException 
	{
		// A null cipherSuites array leaves the provider's default suites enabled.
		return createSSLSocket(socket, keyManagerAlgorithm, trustManager, trustAll, sslProtocol, sniHostName, notProtocols, null, keyStorePath, keyStoreType, keyStorePassword);
	}

	// SSLソケットを作成します(暗号方式指定可能)。
	public static SSLSocket createSSLSocket(Socket socket, String keyManagerAlgorithm, TrustManager trustManager, boolean trustAll, String sslProtocol, String sniHostName, String[] notProtocols, String[] cipherSuites, String keyStorePath, String keyStoreType, String keyStorePassword)
		throws IOException 
	{
		// 使用しないプロトコルの指定がなければ、SSLv2, SSLv3は使用しない
		if (notProtocols == null || notProtocols.length == 0) {
			// Exclusion below matches by case-insensitive prefix, so "SSLv2" also removes a
			// protocol named "SSLv2Hello".
			notProtocols = new String[]{ "SSLv2", "SSLv3" };
		}

		
		// SSLソケットを作成します。
		InputStream inputStream = null;
		try {
			// ログ
			if (stdout) System.out.println("#SocketHandler.createSSLSocket: socket="+socket+" algorithm="+keyManagerAlgorithm+" trustManager="+trustManager+" trusted="+trustAll+" sslProtocol="+sslProtocol+" sniHostName="+sniHostName+" disabledProtocols="+notProtocols+" keyStorePath="+keyStorePath+" keyStoreType="+keyStoreType+" passphrase="+(keyStorePassword != null ? "****" : null));

			// SSL定義のチェック
			if (sslProtocol == null || sslProtocol.length() == 0) sslProtocol = "TLS";
			// Empty strings count as unset, the same as null, and fall back to the JRE's
			// configured defaults.
			if (keyStoreType == null || keyStoreType.length() == 0) keyStoreType = KeyStore.getDefaultType();
			if (keyManagerAlgorithm == null || keyManagerAlgorithm.length() == 0) keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();

			// SSLキーストアを作成
			char[] keyStorePass = null;
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);

			// クライアント認証
			if (keyStorePath != null && keyStorePath.length() > 0 && keyStorePassword != null && keyStorePassword.length() > 0) {
				// A key store file is read only when both path and password are non-empty;
				// otherwise inputStream stays null.
				keyStorePass = keyStorePassword.toCharArray();
				inputStream = new BufferedInputStream(new FileInputStream(keyStorePath));
			}

			// 必要な場合だけキーストアを設定
			keyStore.load(inputStream, keyStorePass);
			// KeyStore.load with a null stream creates an empty key store. In that case the key
			// managers hold no entries, and the client presents no certificate.
			keyManagerFactory.init(keyStore, keyStorePass);	
			
			// SSLコンテキストを作成
			SSLContext sslContext = SSLContext.getInstance(sslProtocol);
			// trustAll installs the given trust manager, or an SSLTrustManager whose checks never
			// throw. It also chooses the host name used when layering below: the numeric address
			// when trusting all, otherwise the original host string so hostname verification
			// compares against the name the caller connected to.
			if (trustAll) {
				if (trustManager == null) {
					trustManager = new SSLTrustManager();
				}
				sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{ trustManager }, null);
			} else {
				// A null TrustManager array makes SSLContext use the default trust manager factory
				// and its trust store.
				sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			}

			// 安全な SSLソケットを作成します(証明書を検証する場合は、接続先の名前で作成)。
			SSLSocket sslSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, trustAll ? getHostAddress(socket.getInetAddress()) : ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostString(), socket.getPort(),true);

			
			// notProtocols was defaulted at the top of the method, so this filter always runs. For
			// example, enabled {TLSv1.2, TLSv1.3, SSLv3} with the defaults becomes {TLSv1.2,
			// TLSv1.3}.
			if (notProtocols != null && notProtocols.length > 0) {
				String protocols1[] = sslSocket.getEnabledProtocols();			
				List protocols2List = new ArrayList();			
				for (int i=0; i<protocols1.length; i++) {
					if (stdout) System.out.println("#protocols1["+i+"]="+protocols1[i]);

					// 除外するプロトコルかどうかをチェック
					boolean match = false;
					for (int j=0; j<notProtocols.length; j++) {
						// Both sides are lowercased and compared as a prefix. An entry "TLSv1"
						// would therefore remove TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 together.
						if (protocols1[i].toLowerCase().startsWith(notProtocols[j].toLowerCase())) {
							match = true; break;
						}
					}
					if (!match) {
						protocols2List.add(protocols1[i]);
					}
				}
				
				// The remaining names are copied into a String[] in their enabled order. If every
				// protocol matched, an empty array is set and no protocol remains enabled.
				String protocols2[] = new String[protocols2List.size()];
				for (int i=0; i<protocols2.length; i++) {
					protocols2[i] = (String)protocols2List.get(i);
					if (stdout) System.out.println("#protocols2["+i+"]="+protocols2[i]);
				}
				sslSocket.setEnabledProtocols(protocols2);
			}

			// 使用する暗号方式を設定
			if (cipherSuites != null && cipherSuites.length > 0) {

				// get the enabled cipher suites.
				if (stdout) try {
					// This list is printed before replacement. setEnabledCipherSuites replaces the
					// whole set, and an unsupported name there throws IllegalArgumentException,
					// which the outer handler turns into an IOException. Printing errors are
					// swallowed so logging cannot abort setup.
					String[] enabledstringarray = sslSocket.getEnabledCipherSuites();
					for (int k=0;k<enabledstringarray.length;k++) System.out.println("#enabledCipherSuites1["+k+"]="+enabledstringarray[k]);
				}
				catch (Exception e){}

				// set the enabled cipher suites.
				sslSocket.setEnabledCipherSuites(cipherSuites);

				// get the enabled cipher suites.
				if (stdout) try {
					// The second dump shows the suites actually in effect after replacement.
					String[] enabledstringarray = sslSocket.getEnabledCipherSuites();
					for (int k=0;k<enabledstringarray.length;k++) System.out.println("#enabledCipherSuites2["+k+"]="+enabledstringarray[k]);
				}
				catch (Exception e){}
			}
			
			// サーバー証明書の名前を指定する
			if (sniHostName != null && sniHostName.length() > 0) {
				// SNIHostName rejects a malformed name with IllegalArgumentException, which
				// reaches the caller as an IOException. The explicit name replaces any server name
				// derived from the host argument.
				SNIHostName serverName = new SNIHostName(sniHostName);
				List serverNames = new ArrayList();
				serverNames.add(serverName);
				// getSSLParameters returns a copy, so changes only take effect after
				// setSSLParameters.
				SSLParameters parameters = sslSocket.getSSLParameters();
				parameters.setServerNames(serverNames);
				sslSocket.setSSLParameters(parameters);
			}
			
			// 証明書を検証する場合は、ホスト名も検証する
			if (!trustAll) {
				// Parameters are read again so the SNI list set above is kept. "HTTPS" endpoint
				// identification makes the handshake check the server certificate's name against
				// the host given when layering.
				SSLParameters parameters = sslSocket.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				// Client mode and startHandshake follow. Certificate, hostname, protocol and suite
				// failures therefore surface here as IOException rather than on the first read.
				sslSocket.setSSLParameters(parameters);
			}
			
			// クライアントモードに設定
			sslSocket.setUseClientMode(true);
			
			// ハンドシェイクを開始
			sslSocket.startHandshake();
			
			
			// 安全な SSLソケットを使用して通信します。
			return sslSocket;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e){
			throw new IOException(""+e);
		}		
		finally {
			try {
				// Runs on success and failure alike, releasing the key store file. The SSL socket
				// was layered with autoClose true, so closing it later also closes the underlying
				// socket.
				if (inputStream != null) inputStream.close();
			}
			catch (Exception e){}
		}
	}


	// サーバソケットを作成します。
	public static ServerSocket createServerSocket(String address, int port, int backlog)
		throws IOException
	{
		// A null or empty address leaves inetAddress null, so the server socket accepts
		// connections on all local addresses. A backlog of 0 or less uses the implementation
		// default.
		InetAddress inetAddress = null;
		if (address != null && address.length() > 0) {
			inetAddress = InetAddress.getByName(address);
		}
		return new ServerSocket(port, backlog, inetAddress);
	}

	// サーバソケットを作成します(SSL指定可能)。
	public static ServerSocket createServerSocket(String address, int port, boolean ssl, int backlog, String keyStorePath, String keyStorePassword)
		throws IOException
	{
		if (ssl) {
			// Null protocol, exclusions and suites give the defaults: "TLS", SSLv2/SSLv3 excluded
			// and provider cipher suites.
			return createSSLServerSocket(address, port, backlog, keyStorePath, keyStorePassword, null, null, null);
		} else {
			return createServerSocket(address, port, backlog);
		}
	}

	// サーバソケットを作成します(SSL指定可能)。
	public static ServerSocket createServerSocket(String address, int port, boolean ssl, int backlog, String keyStorePath, String keyStorePassword, String sslProtocol, String[] notProtocols, String[] cipherSuites)
		throws IOException
	{
		if (ssl) {
			return createSSLServerSocket(address, port, backlog, keyStorePath, keyStorePassword, sslProtocol, notProtocols, cipherSuites);
		} else {
			return createServerSocket(address, port, backlog);
		}
	}

	// SSLサーバソケットを作成します。
	public static SSLServerSocket createSSLServerSocket(String address, int port, int backlog, String keyStorePath, String keyStorePassword, String sslProtocol, String[] notProtocols, String[] cipherSuites)
		throws IOException 
	{
		// サーバソケットを作成します。
		InputStream keyStoreInputStream = null;
		InputStream trustStoreInputStream = null;
		try {
			// SSL定義のチェック
			if (sslProtocol == null || sslProtocol.length() == 0) sslProtocol = "TLS";

			// 使用しないプロトコルの指定がなければ、SSLv2, SSLv3は使用しない
			if (notProtocols == null || notProtocols.length == 0) {
				notProtocols = new String[]{ "SSLv2", "SSLv3" };
			}

			// SSLアドレスを既定
			InetAddress inetAddress = null;
			if (address != null && address.length() > 0) {
				inetAddress = InetAddress.getByName(address);
			}

			// システム側の証明書を読み込み
			char[] keyStorePass = keyStorePassword.toCharArray();
			// keyStorePassword must be non-null, since it was converted above. The same password
			// opens the key store, its keys and the trust store.
			KeyManager[] keyManagers = null;
			try {
				KeyStore systemKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());				
				File systemKeyFile = new File(keyStorePath);
				// If the key store file is absent, keyManagers stays null and SSLContext.init
				// falls back to the provider's default key managers.
				if (systemKeyFile.exists()) {
					keyStoreInputStream = new BufferedInputStream(new FileInputStream(systemKeyFile));
					systemKeyStore.load(keyStoreInputStream, keyStorePass);
					KeyManagerFactory systemKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					systemKeyManagerFactory.init(systemKeyStore, keyStorePass);
					keyManagers = systemKeyManagerFactory.getKeyManagers();
				}
			}
			catch (Exception e){
				// Rethrown unchanged; the try exists so the finally block closes the stream.
				throw e;
			}		
			finally {
				try {
					if (keyStoreInputStream != null) keyStoreInputStream.close();
				}
				catch (Exception e){}
			}

			// システム側のクライントCA証明書を読み込み
			TrustManager[] trustManagers = null;
			try {
				KeyStore systemTrustKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// The trust store path is the key store path plus "_trust", for example
				// "server.jks" becomes "server.jks_trust". Its certificates verify client
				// certificates; if the file is missing, trustManagers stays null and the default
				// trust store applies.
				File systemTruststoreFile = new File(keyStorePath+"_trust");
				if (systemTruststoreFile.exists()) {
					trustStoreInputStream = new BufferedInputStream(new FileInputStream(systemTruststoreFile));
					systemTrustKeyStore.load(trustStoreInputStream, keyStorePass);
					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(systemTrustKeyStore);
					trustManagers = trustManagerFactory.getTrustManagers();
				}
			}
			catch (Exception e){
				throw e;
			}
			finally {
				try {
					if (trustStoreInputStream != null) trustStoreInputStream.close();
				}
				catch (Exception e){}
			}

			// SSLコンテキストを作成
			SSLContext sslContext = SSLContext.getInstance(sslProtocol);
			sslContext.init(keyManagers, trustManagers, null);

			// 安全なサーバソケットを作成します。
			SSLServerSocket sslServerSocket = (SSLServerSocket)sslContext.getServerSocketFactory().createServerSocket(port, backlog, inetAddress);

			// 使用しないプロトコルを削除
			if (notProtocols != null && notProtocols.length > 0) {
				// Uses the same case-insensitive prefix filter as the client path. Here the before
				// and after lists print regardless of the stdout flag.
				String protocols1[] = sslServerSocket.getEnabledProtocols();			
				List protocols2List = new ArrayList();			
				for (int i=0; i<protocols1.length; i++) {
					System.out.println("#protocols1["+i+"]="+protocols1[i]);

					// 除外するプロトコルかどうかをチェック
					boolean match = false;
					for (int j=0; j<notProtocols.length; j++) {
						if (protocols1[i].toLowerCase().startsWith(notProtocols[j].toLowerCase())) {
							match = true; break;
						}
					}
					if (!match) {
						protocols2List.add(protocols1[i]);
					}
				}
				
				String protocols2[] = new String[protocols2List.size()];
				for (int i=0; i<protocols2.length; i++) {
					protocols2[i] = (String)protocols2List.get(i);
					System.out.println("#protocols2["+i+"]="+protocols2[i]);
				}
				sslServerSocket.setEnabledProtocols(protocols2);
			}

			// 使用する暗号方式を設定
			if (cipherSuites != null && cipherSuites.length > 0) {

				// get the enabled cipher suites.
				try {
					// The cipher dumps on the server path are also printed unconditionally, with
					// print errors ignored.
					String[] enabledstringarray = sslServerSocket.getEnabledCipherSuites();
					for (int k=0;k<enabledstringarray.length;k++) System.out.println("#enabledCipherSuites1["+k+"]="+enabledstringarray[k]);
				}
				catch (Exception e){}
		
				// set the enabled cipher suites.
				sslServerSocket.setEnabledCipherSuites(cipherSuites);

				// get the enabled cipher suites.
				try {
					String[] enabledstringarray = sslServerSocket.getEnabledCipherSuites();
					for (int k=0;k<enabledstringarray.length;k++) System.out.println("#enabledCipherSuites2["+k+"]="+enabledstringarray[k]);
				}
				catch (Exception e){}
			}

			// 安全なサーバソケットを返します。
			return sslServerSocket;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e){
			// As on the client path, non-IO failures become an IOException that carries only the
			// original exception's text.
			throw new IOException(""+e);
		}		
	}

	
	
    /**
     * Wraps another X509ExtendedKeyManager and prints each call's arguments with a "############"
     * prefix, always to standard output. It then returns the wrapped manager's answer unchanged.
     */
    private static class CustomX509KeyManager extends X509ExtendedKeyManager {
        private final X509ExtendedKeyManager originalKeyManager;

        public CustomX509KeyManager(X509ExtendedKeyManager originalKeyManager) {
            this.originalKeyManager = originalKeyManager;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            // デバッグ情報を表示
        	System.out.println("############getCertificateChain alias="+alias);
        	// The wrapped manager is called twice, once for printing and once for the return
        	// value; the printed value is the array reference, not its entries.
        	System.out.println("############getCertificateChain="+originalKeyManager.getCertificateChain(alias));
            
            // getCertificateChainメソッドの実装
            return originalKeyManager.getCertificateChain(alias);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            // デバッグ情報を表示
        	System.out.println("############getPrivateKey alias="+alias);
        	// Printing goes through the key's toString, then the key is fetched again to be
        	// returned.
        	System.out.println("############getPrivateKey="+originalKeyManager.getPrivateKey(alias));
            
            // getPrivateKeyメソッドの実装
            return originalKeyManager.getPrivateKey(alias);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        	// デバッグ情報を表示
        	System.out.println("############chooseEngineServerAlias keyType="+keyType);
        	// Issuers may be null, which means any issuer; the loop only runs for a non-null
        	// array.
        	if (issuers != null) {
            	for (int i=0; i<issuers.length; i++) {
                	System.out.println("############chooseEngineServerAlias issuers["+i+"]="+issuers[i]);
            	}
        	}
        	System.out.println("############chooseEngineServerAlias engine="+engine);
        	
            // chooseEngineServerAliasメソッドの実装
            return originalKeyManager.chooseEngineServerAlias(keyType, issuers, engine);
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        	// デバッグ情報を表示
        	System.out.println("############chooseServerAlias keyType="+keyType);
        	if (issuers != null) {
            	for (int i=0; i<issuers.length; i++) {
                	System.out.println("############chooseClientAlias issuers["+i+"]="+issuers[i]);
            	}
        	}
        	System.out.println("############chooseServerAlias socket="+socket);
        	
            // chooseServerAliasメソッドの実装
            return originalKeyManager.chooseServerAlias(keyType, issuers, socket);
        }

        
        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
        	// デバッグ情報を表示
        	System.out.println("############getServerAliases keyType="+keyType);
        	if (issuers != null) {
            	for (int i=0; i<issuers.length; i++) {
                	System.out.println("############chooseClientAlias issuers["+i+"]="+issuers[i]);
            	}
        	}
        	
            // getServerAliasesメソッドの実装
            return originalKeyManager.getServerAliases(keyType, issuers);
        }
        
        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        	// デバッグ情報を表示
        	System.out.println("############chooseEngineClientAlias keyType="+keyType);
        	if (issuers != null) {
            	for (int i=0; i<issuers.length; i++) {
                	System.out.println("############chooseEngineClientAlias issuers["+i+"]="+issuers[i]);
            	}
        	}
        	System.out.println("############chooseEngineClientAlias engine="+engine);
        	
            // chooseEngineClientAliasメソッドの実装
            return originalKeyManager.chooseEngineClientAlias(keyType, issuers, engine);
        }
 
        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        	// デバッグ情報を表示
        	if (keyType != null) {
            	// Unlike the other methods, this one prints each requested key type individually.
            	for (int i=0; i<keyType.length; i++) {
                	System.out.println("############chooseClientAlias keyTypes["+i+"]="+keyType[i]);
            	}
        	}
        	if (issuers != null) {
            	for (int i=0; i<issuers.length; i++) {
                	System.out.println("############chooseClientAlias issuers["+i+"]="+issuers[i]);
            	}
        	}
        	System.out.println("############chooseClientAlias socket="+socket);
        	
            // chooseClientAliasメソッドの実装
            return originalKeyManager.chooseClientAlias(keyType, issuers, socket);
        }

        
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
        	// デバッグ情報を表示
        	System.out.println("############getClientAliases keyType="+keyType);
        	if (issuers != null) {
            	for (int i=0; i<issuers.length; i++) {
                	System.out.println("############chooseClientAlias issuers["+i+"]="+issuers[i]);
            	}
        	}
        	
            // getClientAliasesメソッドの実装
            return originalKeyManager.getClientAliases(keyType, issuers);
        }
    }
	
	// 証明書一覧を取得します。
	public static List<X509Certificate> getCertificates(String keyStorePath, String keyStorePassword)
		throws IOException
	{
		// SSLキーストアを作成
		InputStream inputStream = null;
		// A raw list that collects every certificate of every alias, in enumeration order. For
		// example, alias A with a two-certificate chain plus trusted entry B gives [A0, A1, B].
		List certs = new ArrayList();
		
		try {			
			// keyStorePassword must be non-null; the file is read as the JRE default key store
			// type.
			char[] keyStorePass = keyStorePassword.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			inputStream = new BufferedInputStream(new FileInputStream(keyStorePath));
			keyStore.load(inputStream, keyStorePass);

			// 証明書を取得しリストに追加
			Enumeration enumeration = keyStore.aliases();
			while (enumeration.hasMoreElements()) {
				String alias = (String)enumeration.nextElement();
				Certificate[] chain = keyStore.getCertificateChain(alias);
				// Certificate-only entries have no chain, so their single certificate is used. An
				// alias with neither chain nor certificate contributes one null element.
				if (chain == null) chain = new Certificate[]{ keyStore.getCertificate(alias) };
				for (int i=0; i < chain.length; i++) {
					// A certificate that is not X.509 fails the cast, and that failure reaches the
					// caller as an IOException.
					certs.add((X509Certificate)chain[i]);
				}
			}
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e){
			throw new IOException(""+e);
		}		
		finally {
			try {
				if (inputStream != null) inputStream.close();
			}
			catch (Exception e){}
		}
		return certs;
	}

	// 秘密鍵を取得します。
	public static PrivateKey getPrivateKey(String keyStorePath, String keyStorePassword)
		throws IOException
	{
		// SSLキーストアを作成
		InputStream inputStream = null;
		// Stays null for an empty key store.
		PrivateKey privateKey = null;
		
		try {			
			char[] keyStorePass = keyStorePassword.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			inputStream = new BufferedInputStream(new FileInputStream(keyStorePath));
			keyStore.load(inputStream, keyStorePass);

			// 秘密鍵を取得(最後の別名のもの)
			Enumeration enumeration = keyStore.aliases();
			String alias = "";
			while (enumeration.hasMoreElements()) {
				alias = (String)enumeration.nextElement();
				// Every alias overwrites the result, so the last alias in enumeration order wins.
				// If that alias is certificate-only, getKey returns null and null is returned. A
				// secret-key entry fails the cast and becomes an IOException. The key password is
				// the key store password.
				privateKey = (PrivateKey)keyStore.getKey(alias, keyStorePass);
			}
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e){
			throw new IOException(""+e);
		}		
		finally {
			try {
				if (inputStream != null) inputStream.close();
			}
			catch (Exception e){}
		}
		return privateKey;
	}

	// 公開鍵を取得します。
	public static byte[] getSSLPublicKey(String keyStorePath, String keyStorePassword)
		throws IOException
	{
		// SSLキーストアを作成
		InputStream inputStream = null;
		// Stays null when the key store has no aliases.
		byte[] publicKey = null;
		
		try {			
			char[] keyStorePass = keyStorePassword.toCharArray();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			inputStream = new BufferedInputStream(new FileInputStream(keyStorePath));
			keyStore.load(inputStream, keyStorePass);

			// 公開鍵を取得(最初の別名のもの)
			Enumeration enumeration = keyStore.aliases();
			String alias = "";
			if (enumeration.hasMoreElements()) {
				alias = (String)enumeration.nextElement();
				// Only the first alias is used. For a key entry, getCertificate gives the first
				// certificate of its chain; the key's standard encoded bytes are returned.
				publicKey = ((X509Certificate)keyStore.getCertificate(alias)).getPublicKey().getEncoded();
			}
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e){
			throw new IOException(""+e);
		}		
		finally {
			try {
				if (inputStream != null) inputStream.close();
			}
			catch (Exception e){}
		}
		return publicKey;
	}

	// 証明書を検証せずにすべて受け入れるトラストマネージャ
	private static class SSLTrustManager implements X509TrustManager {
		/**
		 * Never throws, so every client chain is accepted; it only prints when stdout is set. The
		 * same holds for checkServerTrusted.
		 */
		public void checkClientTrusted(X509Certificate[] certs, String authType) {
			if (stdout) try {
				System.out.println("#SSLTrustManager.checkClientTrusted: authType="+authType);
				for (int i=0; i<certs.length; i++) {
					System.out.println("#SSLTrustManager.checkClientTrusted: certs["+i+"]="+certs[i]);
					byte[] publicKey = certs[i].getPublicKey().getEncoded();
					// ISO8859_1 maps each byte to exactly one char, so the String passed to
					// Util.toHex has the same length as the encoded key.
					System.out.println("#SSLTrustManager.checkClientTrusted: publicKey="+Util.toHex(new String(publicKey, 0, publicKey.length, "ISO8859_1")));
				}
			} catch (Exception e) { e.printStackTrace();	}
		}
           
		public void checkServerTrusted(X509Certificate[] certs, String authType) {
			if (stdout) try {
				System.out.println("#SSLTrustManager.checkServerTrusted: authType="+authType);
				for (int i=0; i<certs.length; i++) {
					System.out.println("#SSLTrustManager.checkServerTrusted: certs["+i+"]="+certs[i]);
					byte[] publicKey = certs[i].getPublicKey().getEncoded();
					System.out.println("#SSLTrustManager.checkClientTrusted: publicKey="+Util.toHex(new String(publicKey, 0, publicKey.length, "ISO8859_1")));
				}
			} catch (Exception e) { e.printStackTrace();	}
		}       
		
		public X509Certificate[] getAcceptedIssuers() {
			// An empty array, so the printing loop below never runs and no issuers are advertised.
			X509Certificate[] certs = new X509Certificate[0];
			if (stdout) try {
				for (int i=0; i<certs.length; i++) {
					System.out.println("#SSLTrustManager.getAcceptedIssuers: certs["+i+"]="+certs[i]);
				}
			} catch (Exception e) {	e.printStackTrace(); }
			return certs;
		}
	}

	// ソケットの文字列を取得します(デバッグ用)
	public static String toString(Socket socket)
	{
		return toString(socket, null);
	}

	// ソケットの文字列を取得します(デバッグ用)
	public static String toString(Socket socket, String address)
	{
		// チェック
		if (socket == null) return "";
		// A null or empty address falls back to the remote address. An unconnected socket has no
		// InetAddress and shows "-".
		if (address == null || address.length() == 0) address = (socket.getInetAddress() != null ? ("" + getHostAddress(socket.getInetAddress())) : "-");

		// 接続先,接続先ポート,開始ポートを編集
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("Socket[");
			sb.append(address+",");
			sb.append(socket.getPort()+",");
			sb.append(socket.getLocalPort());
			// On an SSLSocket, getSession starts the handshake if none has happened yet and blocks
			// until it ends.
			if (socket instanceof SSLSocket) {
				SSLSession session = ((SSLSocket)socket).getSession();
				if (session != null) sb.append(","+session.getProtocol());
				else sb.append(","+session);
			}
			sb.append("]");
		} catch (Exception e) {}
		return sb.toString();
	}

	// UDPソケットの文字列を取得します(デバッグ用)
	public static String toString(DatagramSocket socket)
	{
		return toString(socket, null);
	}

	// UDPソケットの文字列を取得します(デバッグ用)
	public static String toString(DatagramSocket socket, String address)
	{
		// チェック
		if (socket == null) return "";
		if (address == null || address.length() == 0) address = (socket.getInetAddress() != null ? ("" + getHostAddress(socket.getInetAddress())) : "-");

		// 接続先,接続先ポート,開始ポートを編集
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("Socket[");
			sb.append(address+",");
			// DatagramSocket reports -1 for the port when unconnected and for the local port when
			// closed; both print as "-". An unconnected socket bound to 5000 gives
			// "Socket[-,-,5000]".
			sb.append((socket.getPort() != -1 ? ("" + socket.getPort()) : "-")+",");
			sb.append((socket.getLocalPort() != -1 ? ("" + socket.getLocalPort()) : "-"));
			sb.append("]");
		} catch (Exception e) {}
		return sb.toString();
	}

	// アドレスの文字列をIPv4アドレスに訂正します。
	public static String getHostAddress(InetAddress inetAddress)
	{
		// inetAddress must be non-null. Only this exact full-form IPv6 loopback text is rewritten;
		// every other address, including scoped forms, is returned as is.
		String address = inetAddress.getHostAddress();
		if (address.equals("0:0:0:0:0:0:0:1")) address = "127.0.0.1";
		return address;
	}

	// リモートアドレスを取得します。
	public static String getRemoteAddress(Socket socket)
	{
		// Returns "" for a null socket or an unconnected one.
		if (socket != null && socket.getInetAddress() != null) {
			return getHostAddress(socket.getInetAddress());
		}
		return "";
	}





	// ネットワークインタフェース一覧を取得します。
	// IPv6アドレス、ループバックアドレスは除きます。
	public static String getNetworkInterfaceList()
	{
		return getNetworkInterfaceList(null);
	}

	// ネットワークインタフェース一覧を取得します。
	// IPv6アドレス、ループバックアドレスは除きます。
	public static String getNetworkInterfaceList(String header)
	{
		// The result is the header followed by one "<name,ips,MAC>" group per interface, with
		// groups concatenated without separators.
		String interfaces = "";

		// ネットワークインタフェースを作成
		if (header != null && header.length() > 0) interfaces += header;

		// MACアドレス(固定値)とIPアドレスを収集
		try {
			Enumeration enumeration = NetworkInterface.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface networkInterface = (NetworkInterface)enumeration.nextElement();
				String infName = networkInterface.getName();
				infName = Util.encodeHexEscape(infName, '_');
	
				// IPアドレス
				String inet = "";
				int count = 0;
				Enumeration enumeration2 = networkInterface.getInetAddresses();
				while (enumeration2.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress)enumeration2.nextElement();
					String inetAddr = inetAddress.getHostAddress();

					// 無効か
					if (inetAddr == null || inetAddr.length() == 0) continue;

					// IPv6,ループバックアドレスは無効とする
					if (inetAddr.startsWith("127.")) continue;
					if (inetAddr.indexOf(":") != -1) continue;

					// IPアドレス区切り
					if (inet.length() > 0) inet += ":";
					inet += inetAddr;
					count += 1;
				}

				// アドレス登録がなければ、スキップ
				if (count == 0) continue;				

				
				// MACアドレス
				String mac = "";
				try {

					// MACアドレス取得メソッドをリフレクションで呼び出す
					Class netClass = networkInterface.getClass();
					Method method = netClass.getMethod("getHardwareAddress");
					// getHardwareAddress can return null, for example on loopback. histr.length
					// then throws, and the catch skips the whole interface.
					byte histr[] = (byte[])method.invoke(networkInterface);
					mac = new String(histr, 0, histr.length, "ISO8859_1");
					// The hex text is upper-cased for the MAC field.
					mac = Util.toHex(mac).toUpperCase();
				}
				catch (Exception e){
					continue;
				}		

				String data = "<"+infName+","+inet+","+mac+">";
				interfaces += data;
			}
		} catch (Exception e) {
			// Any failure while enumerating discards everything gathered so far, including the
			// header, and "" is returned.
			interfaces = "";
		}	

		// ネットワークインタフェース一覧を返します。
		return interfaces;
	}
}
