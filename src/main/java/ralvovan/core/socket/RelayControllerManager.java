package ralvovan.core.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.serv.Task;
import lib.util.DataSet;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.SocketManager;

/**
 * The receiving side: keeps a control connection to each configured relay host (RELAY_CONF_01,
 * RELAY_CONF_02) and, for each session the relay announces there, opens the data connection,
 * agrees the keys and hands it to a TcpRecvSocketPiper.
 */
public class RelayControllerManager implements ParamNames, CoreTypes
{
	private static final Object checkLock = new Object();
	private static int[] relayCount = new int[MAX_RELAY_SERVER_NUM + 1];
	private static Socket[] ctrlSockets = new Socket[MAX_RELAY_SERVER_NUM + 1];

	public static void init() throws IOException
	{
		for( int relayNo = 1; relayNo <= MAX_RELAY_SERVER_NUM; relayNo++ )
		{
			if( SocketManager.getRelayInfo( relayNo ) == null )
			{
				continue;
			}
			Task controller = new Controller();
			controller.init( new Object[]{ Integer.valueOf( relayNo ) } );
			if( !Statics.relays.add( controller ) )
			{
				throw new IOException( "couldn't start the control connection to relay " + relayNo );
			}
		}
	}

	/**
	 * Ends the wait before the next connect; at shutdown also closes the control connections.
	 */
	public static void resetCheckInterval()
	{
		synchronized( checkLock )
		{
			if( Statics.shutdown )
			{
				for( int i = 0; i < ctrlSockets.length; i++ )
				{
					try{ if( ctrlSockets[i] != null ) ctrlSockets[i].close(); }
					catch( Exception e ){ if(Statics.stdout) e.printStackTrace(); }
				}
			}
			checkLock.notifyAll();
		}
	}

	/**
	 * The number of open control connections to relay relayNo.
	 */
	public static int getRelayCount(int relayNo)
	{
		synchronized( checkLock )
		{
			return ((relayNo > 0) && (relayNo < relayCount.length)) ? relayCount[relayNo] : 0;
		}
	}

	private static Socket connect(DataSet relayInfo, String line) throws IOException
	{
		int connTimeout = Statics.conf.getInteger( "SOCKET_CONF", "CONN_TIMEOUT" );
		if( connTimeout == 0 )
		{
			connTimeout = DEFAULT_CONFIG_TIMEOUT;
		}
		Socket socket = SocketHandler.createSocket( relayInfo.getString( "HOST" ), relayInfo.getInteger( "PORT" ), false, connTimeout, RelayConnection.getReadTimeout() );
		IOHandler.write( socket.getOutputStream(), line + LINE_END );
		return socket;
	}

	/**
	 * The control connection to one relay host, made again after a loss, WAITING_INTERVAL_RELAY_CONNECT
	 * ms later at first and up to WAITING_INTERVAL_RELAY_RECONNECT_MAX.
	 */
	private static class Controller extends Task
	{
		public void execute()
		{
			int relayNo = (( Integer )values[0]).intValue();
			int count = 0;
			long waitTime = WAITING_INTERVAL_RELAY_CONNECT;
			boolean idError = false;
			while( !Statics.shutdown )
			{
				Socket socket = null;
				try
				{
					DataSet relayInfo = SocketManager.getRelayInfo( relayNo );
					String id = Statics.conf.getString( "SERVER_CONF", "ID" );
					if( (relayInfo != null) && (id.length() > 0) )
					{
						socket = connect( relayInfo, Message.createCtrlMessageId( id, count++ ) );
						InputStream in = new BufferedInputStream( socket.getInputStream() );
						String line = IOHandler.readLine( in );
						if( (line != null) && line.startsWith( NG ) )
						{
							SocketManager.validIdError = true;
							if( !idError ) Statics.logger.printError( "RelayControllerManager: relay " + relayNo + " " + Statics.error( "invalid id " + id + ": " + line ) );
							idError = true;
						}
						else if( (line != null) && line.startsWith( OK ) )
						{
							SocketManager.validIdError = false;
							idError = false;
							synchronized( checkLock )
							{
								ctrlSockets[relayNo] = socket;
								relayCount[relayNo] = 1;
							}
							waitTime = WAITING_INTERVAL_RELAY_CONNECT;
							Statics.logger.printNotice( "RelayControllerManager: " + Statics.notice( "relay " + relayNo + " connected" ) );
							// noop lines keep the connection alive; any other line is a new session
							while( (line = IOHandler.readLine( in )) != null )
							{
								if( line.equals( STATUS_NOOP ) || (line.length() == 0) )
								{
									continue;
								}
								Task session = new Session();
								session.init( new Object[]{ Integer.valueOf( relayNo ), line } );
								if( !Statics.relays.add( session ) )
								{
									Statics.logger.printError( "RelayControllerManager: " + line + " no free task" );
								}
							}
						}
					}
				}
				catch( Exception e )
				{
					if(Statics.stdout) e.printStackTrace();
				}
				finally
				{
					boolean lost = false;
					synchronized( checkLock )
					{
						lost = relayCount[relayNo] > 0;
						relayCount[relayNo] = 0;
						ctrlSockets[relayNo] = null;
					}
					if( lost && !Statics.shutdown ) Statics.logger.printNotice( "RelayControllerManager: " + Statics.notice( "relay " + relayNo + " disconnected" ) );
					try{ if( socket != null ) socket.close(); }
					catch( Exception e ){ if(Statics.stdout) e.printStackTrace(); }
				}
				try
				{
					synchronized( checkLock )
					{
						if( !Statics.shutdown ) checkLock.wait( waitTime );
					}
				}
				catch( Exception e ){ if(Statics.stdout) e.printStackTrace(); }
				waitTime = Math.min( waitTime * 2, WAITING_INTERVAL_RELAY_RECONNECT_MAX );
			}
		}
	}

	/**
	 * One announced session: the data connection with the receive message id (same timestamp and
	 * random as the send message id), the relay's OK, the handshake, then TcpRecvSocketPiper.
	 */
	private static class Session extends Task
	{
		public void execute()
		{
			int relayNo = (( Integer )values[0]).intValue();
			String messageIdS = ( String )values[1];
			Socket socket = null;
			Object[] pipeValues = null;
			try
			{
				Message message = new Message( messageIdS );
				String serverId = Statics.conf.getString( "SERVER_CONF", "ID" );
				String messageIdR = Message.createRecvMessageId( message.protocolType, message.timestamp, message.random, message.id, message.host, message.port, serverId, message.destHost, message.destPort, message.connAttr );
				socket = connect( SocketManager.getRelayInfo( relayNo ), messageIdR );
				InputStream in = new BufferedInputStream( socket.getInputStream() );
				OutputStream out = new BufferedOutputStream( socket.getOutputStream() );
				String line = IOHandler.readLine( in );
				if( (line == null) || !line.startsWith( OK ) )
				{
					throw new IOException( "relay answered " + line );
				}
				String[] keys = RelayConnection.handshake( in, out, false );
				pipeValues = new Object[]{ messageIdS, socket, in, out, null, keys[0], keys[1], keys[2], keys[3] };
				TcpRecvSocketPiper piper = new TcpRecvSocketPiper( relayNo );
				piper.init( pipeValues );
				piper.execute();
			}
			catch( Exception e )
			{
				if(Statics.stdout) e.printStackTrace();
				Statics.logger.printError( "RelayControllerManager: " + messageIdS + " " + Statics.error( "" + e ) );
			}
			// The piper puts the relay DataSet in values[4] once its pumps are set up; otherwise
			// the data connection is closed here, so the sending device ends too.
			if( ((pipeValues == null) || (pipeValues[4] == null)) && (socket != null) )
			{
				try{ socket.close(); }
				catch( Exception e ){ if(Statics.stdout) e.printStackTrace(); }
			}
		}
	}
}
