package ralvovan.core.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.SocketManager;

/**
 * One leg of a relay session, kept as a relay socket info DataSet in RelaySocketManager: the data
 * connection to the relay host (send side: opened here; receive side: opened by
 * RelayControllerManager) or the socket of the client or destination.
 */
public class RelayConnection implements ParamNames, CoreTypes
{
	private static Map inputDataSize = new HashMap();

	private String id;
	private String messageIdS;
	private int destConnTimeout;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private DataSet relaySocketInfo;

	/**
	 * Send side: start(Socket) connects to the relay host of the receiving device recvId.
	 */
	public RelayConnection(String recvId, String messageIdS, String messageIdR, float relayVersion, int destConnTimeout)
	{
		this.id = recvId;
		this.messageIdS = messageIdS;
		this.destConnTimeout = destConnTimeout;
	}

	/**
	 * Receive side: the data connection to the relay host, handshake done; start() registers it.
	 */
	public RelayConnection(String serverId, String messageIdS, String messageIdR, Socket socket, InputStream input, OutputStream output)
	{
		this.id = serverId;
		this.messageIdS = messageIdS;
		this.socket = socket;
		this.input = input;
		this.output = output;
	}

	/**
	 * A leg already registered.
	 */
	public RelayConnection(String id, String messageIdS, String messageIdR, DataSet relaySocketInfo)
	{
		this.id = id;
		this.messageIdS = messageIdS;
		this.relaySocketInfo = relaySocketInfo;
	}

	public boolean start()
	{
		try
		{
			relaySocketInfo = RelaySocketManager.addRelaySocketInfoProxyToHost( CONN_RECV_RELAY, messageIdS, socket, input, output );
			return true;
		}
		catch( Exception e )
		{
			if(Statics.stdout) e.printStackTrace();
			Statics.logger.printError( "RelayConnection: " + messageIdS + " " + e );
		}
		return false;
	}

	/**
	 * Opens the data connection for the client's session: the send message id line, the relay's
	 * OK once the receiving device has joined, then the end-to-end handshake.
	 */
	public boolean start(Socket client)
	{
		Socket s = null;
		try
		{
			DataSet relayInfo = SocketManager.getRelayInfo( id );
			if( relayInfo == null )
			{
				throw new IOException( "recvId [" + id + "] not found" );
			}
			s = SocketHandler.createSocket( relayInfo.getString( "HOST" ), relayInfo.getInteger( "PORT" ), false, destConnTimeout, getReadTimeout() );
			InputStream in = new BufferedInputStream( s.getInputStream() );
			OutputStream out = new BufferedOutputStream( s.getOutputStream() );
			IOHandler.write( out, messageIdS + LINE_END );
			String line = IOHandler.readLine( in );
			if( (line == null) || !line.startsWith( OK ) )
			{
				throw new IOException( "relay answered " + line );
			}
			String[] keys = handshake( in, out, true );
			relaySocketInfo = RelaySocketManager.addRelaySocketInfoProxyToHost( CONN_SEND_RELAY, messageIdS, s, in, out );
			synchronized( relaySocketInfo )
			{
				relaySocketInfo.setString( "SECRET_KEY_S", keys[0] );
				relaySocketInfo.setString( "NONCE_S", keys[1] );
				relaySocketInfo.setString( "SECRET_KEY_R", keys[2] );
				relaySocketInfo.setString( "NONCE_R", keys[3] );
			}
			return true;
		}
		catch( Exception e )
		{
			if(Statics.stdout) e.printStackTrace();
			Statics.logger.printError( "RelayConnection: " + messageIdS + " " + Statics.error( "" + e ) );
			try{ if( s != null ) s.close(); }
			catch( Exception e1 ){ if(Statics.stdout) e1.printStackTrace(); }
		}
		return false;
	}

	/**
	 * READ_TIMEOUT seconds; unset, twice the NOOP interval.
	 */
	static int getReadTimeout()
	{
		int readTimeout = Statics.conf.getInteger( "SERVER_CONF", "READ_TIMEOUT" );
		if( readTimeout == 0 )
		{
			int noopTime = Statics.conf.getInteger( "SERVER_CONF", "NOOP_INTERVAL" );
			readTimeout = 2 * (noopTime == 0 ? DEFAULT_NOOP_INTERVAL : noopTime);
		}
		return readTimeout;
	}

	/**
	 * Agrees the session keys with the other device over the paired relay pipe, in the order of
	 * the HANDSHAKE_MSG_TYPE_* constants; proxy is the sending device. Each side signs its own
	 * public key with the other's iv and nonce, both finished values cover the transcript.
	 * Returns SECRET_KEY_S, NONCE_S, SECRET_KEY_R, NONCE_R as hex.
	 */
	static String[] handshake(InputStream in, OutputStream out, boolean proxy) throws Exception
	{
		String type = Crypto.DEFAULT_SECRET_KEY_HASH_TYPE;
		int length = Crypto.DEFAULT_SECRET_KEY_HASH_LENGTH;
		String[] pair = Crypto.generateKeyPairECDH();
		String iv = Util.toText( Crypto.random() ).substring( 0, Crypto.DEFAULT_IV_LENGTH );
		String nonce = Util.toText( Crypto.random() );
		StringBuffer transcript = new StringBuffer();
		String[] peer = null;
		String signature = null;
		if( proxy )
		{
			writeHandshake( out, transcript, Crypto.HANDSHAKE_MSG_TYPE_PROXY_HELLO, new String[]{ pair[1], iv, nonce } );
			peer = readHandshake( in, transcript, Crypto.HANDSHAKE_MSG_TYPE_RELAY_HELLO, 4 );
			signature = peer[3];
			writeHandshake( out, transcript, Crypto.HANDSHAKE_MSG_TYPE_PROXY_SIGNATURE, new String[]{ Crypto.sign( pair[0], pair[1], peer[1], peer[2] ) } );
		}
		else
		{
			peer = readHandshake( in, transcript, Crypto.HANDSHAKE_MSG_TYPE_PROXY_HELLO, 3 );
			writeHandshake( out, transcript, Crypto.HANDSHAKE_MSG_TYPE_RELAY_HELLO, new String[]{ pair[1], iv, nonce, Crypto.sign( pair[0], pair[1], peer[1], peer[2] ) } );
			signature = readHandshake( in, transcript, Crypto.HANDSHAKE_MSG_TYPE_PROXY_SIGNATURE, 1 )[0];
		}
		if( !Crypto.verify( signature, peer[0], peer[0], iv, nonce ) )
		{
			throw new IOException( "Handshake signature mismatch" );
		}

		String text = transcript.toString();
		String shared = Crypto.generateSecretKeyECDH( pair[0], peer[0] );
		String secret = Crypto.HKDF_Extract( proxy ? nonce + peer[2] : peer[2] + nonce, shared, type );
		String hash = Crypto.Transcript_Hash( text, type );
		String relayFinished = Crypto.HKDF_Extract( Crypto.Derive_Secret( secret, "relay finished", text, length, type ), hash, type );
		String proxyFinished = Crypto.HKDF_Extract( Crypto.Derive_Secret( secret, "proxy finished", text, length, type ), hash, type );
		if( proxy )
		{
			if( !readHandshake( in, transcript, Crypto.HANDSHAKE_MSG_TYPE_RELAY_FINISHED, 1 )[0].equals( relayFinished ) )
			{
				throw new IOException( "Handshake finished mismatch" );
			}
			writeHandshake( out, transcript, Crypto.HANDSHAKE_MSG_TYPE_PROXY_FINISHED, new String[]{ proxyFinished } );
		}
		else
		{
			writeHandshake( out, transcript, Crypto.HANDSHAKE_MSG_TYPE_RELAY_FINISHED, new String[]{ relayFinished } );
			if( !readHandshake( in, transcript, Crypto.HANDSHAKE_MSG_TYPE_PROXY_FINISHED, 1 )[0].equals( proxyFinished ) )
			{
				throw new IOException( "Handshake finished mismatch" );
			}
		}
		return new String[]{
			Util.toHex( Crypto.Derive_Secret( secret, "key s", text, length, type ) ),
			Util.toHex( Crypto.Derive_Secret( secret, "nonce s", text, Crypto.DEFAULT_NONCE_LENGTH, type ) ),
			Util.toHex( Crypto.Derive_Secret( secret, "key r", text, length, type ) ),
			Util.toHex( Crypto.Derive_Secret( secret, "nonce r", text, Crypto.DEFAULT_NONCE_LENGTH, type ) ) };
	}

	private static void writeHandshake(OutputStream out, StringBuffer transcript, int msgType, String[] values) throws Exception
	{
		String message = Crypto.createInteger( msgType, 1 );
		for( int i = 0; i < values.length; i++ )
		{
			message += Crypto.createValue( values[i] );
		}
		transcript.append( message );
		IOHandler.write( out, message );
	}

	private static String[] readHandshake(InputStream in, StringBuffer transcript, int msgType, int count) throws IOException
	{
		if( Crypto.readInteger( in, 1, transcript ) != msgType )
		{
			throw new IOException( "Unexpected handshake message" );
		}
		String[] values = new String[count];
		for( int i = 0; i < count; i++ )
		{
			values[i] = Crypto.readText( in, transcript );
		}
		return values;
	}

	public DataSet getRelaySocketInfo()
	{
		return relaySocketInfo;
	}

	public String getMessageId()
	{
		return messageIdS;
	}

	/**
	 * null once the input is closed.
	 */
	public InputStream getInputStream()
	{
		if( relaySocketInfo == null )
		{
			return null;
		}
		synchronized( relaySocketInfo )
		{
			if( relaySocketInfo.getLong( "INPUT_CLOSE" ) > 0 )
			{
				return null;
			}
			return ( InputStream )relaySocketInfo.getObject( "INPUT" );
		}
	}

	/**
	 * null once the output is closed.
	 */
	public OutputStream getOutputStream()
	{
		if( relaySocketInfo == null )
		{
			return null;
		}
		synchronized( relaySocketInfo )
		{
			if( relaySocketInfo.getLong( "OUTPUT_CLOSE" ) > 0 )
			{
				return null;
			}
			return ( OutputStream )relaySocketInfo.getObject( "OUTPUT" );
		}
	}

	public void updateInput()
	{
		relaySocketInfo.setLong( "LAST_MODIFIED", System.currentTimeMillis() );
	}

	public void updateOutput()
	{
		relaySocketInfo.setLong( "LAST_MODIFIED", System.currentTimeMillis() );
	}

	/**
	 * The socket is closed once both directions are closed. A relay leg whose input ended without
	 * the terminate code is broken, so it is closed at once.
	 */
	public void closeInput(boolean terminated)
	{
		if( relaySocketInfo == null )
		{
			return;
		}
		boolean close = false;
		synchronized( relaySocketInfo )
		{
			if( relaySocketInfo.getLong( "INPUT_CLOSE" ) > 0 )
			{
				return;
			}
			relaySocketInfo.setLong( "INPUT_CLOSE", System.currentTimeMillis() );
			String socketType = relaySocketInfo.getString( "SOCKET_TYPE" );
			boolean relay = socketType.equals( CONN_SEND_RELAY ) || socketType.equals( CONN_RECV_RELAY );
			close = (relaySocketInfo.getLong( "OUTPUT_CLOSE" ) > 0) || (relay && !terminated);
		}
		if( close )
		{
			closeRelaySocketInfo();
		}
	}

	/**
	 * halfClose shuts down only the output, so the peer sees the end while the other direction
	 * goes on; without it, or once the input is closed too, the socket is closed.
	 */
	public void closeOutput(boolean halfClose)
	{
		if( relaySocketInfo == null )
		{
			return;
		}
		boolean close = false;
		Socket s = null;
		synchronized( relaySocketInfo )
		{
			if( relaySocketInfo.getLong( "OUTPUT_CLOSE" ) > 0 )
			{
				return;
			}
			relaySocketInfo.setLong( "OUTPUT_CLOSE", System.currentTimeMillis() );
			close = !halfClose || (relaySocketInfo.getLong( "INPUT_CLOSE" ) > 0);
			s = ( Socket )relaySocketInfo.getObject( "SOCKET" );
		}
		if( close )
		{
			closeRelaySocketInfo();
			return;
		}
		try
		{
			s.shutdownOutput();
		}
		catch( Exception e )
		{
			if(Statics.stdout) e.printStackTrace();
		}
	}

	/**
	 * Closes the socket of this leg and drops the leg from RelaySocketManager.
	 */
	public void closeRelaySocketInfo()
	{
		if( relaySocketInfo == null )
		{
			return;
		}
		RelaySocketManager.removeRelaySocketInfo( relaySocketInfo );
	}

	/**
	 * The relay host does not resume a broken session, so there is nothing to reconnect to.
	 */
	public boolean reconnect(MessageStore messageStore)
	{
		return false;
	}

	/**
	 * No speed limit is set on a device, so reading is never slowed down.
	 */
	public static long getSpeedDelayTime(String relayType)
	{
		return 0;
	}

	/**
	 * Counts the bytes read per relay type.
	 */
	public static void addInputDataSize(String relayType, long bytes)
	{
		synchronized( inputDataSize )
		{
			Long size = ( Long )inputDataSize.get( relayType );
			inputDataSize.put( relayType, Long.valueOf( (size == null ? 0 : size.longValue()) + bytes ) );
		}
	}
}
