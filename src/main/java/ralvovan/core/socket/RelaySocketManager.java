package ralvovan.core.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lib.util.DataSet;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;

/**
 * The legs of the open relay sessions (relay socket info DataSets), both legs of a session next
 * to each other. A checker drops legs whose socket is closed and, at shutdown, closes them all.
 */
public class RelaySocketManager implements ParamNames, CoreTypes
{
	private static List relaySocketInfoList = new ArrayList();
	private static final Object checkLock = new Object();
	private static Thread checker = null;

	public static void init()
	{
		synchronized( relaySocketInfoList )
		{
			relaySocketInfoList.clear();
		}
		synchronized( checkLock )
		{
			if( checker != null )
			{
				return;
			}
			checker = new Thread()
			{
				public void run()
				{
					while( !Statics.shutdown )
					{
						try
						{
							synchronized( checkLock )
							{
								checkLock.wait( 1000L * DEFAULT_POOL_CHECK_INTERVAL );
							}
						}
						catch( Exception e ){ if(Statics.stdout) e.printStackTrace(); }
						List list = getRelaySocketConnList();
						for( int i = 0; i < list.size(); i++ )
						{
							DataSet dataSet = ( DataSet )list.get( i );
							Socket socket = ( Socket )dataSet.getObject( "SOCKET" );
							if( Statics.shutdown || (socket == null) || socket.isClosed() )
							{
								removeRelaySocketInfo( dataSet );
							}
						}
					}
				}
			};
			checker.setDaemon( true );
			checker.start();
		}
	}

	/**
	 * Wakes the checker (at shutdown it then closes every leg).
	 */
	public static void resetCheckInterval()
	{
		synchronized( checkLock )
		{
			checkLock.notifyAll();
		}
	}

	/**
	 * The leg of the session registered under messageId: its relay leg, or else the client or
	 * destination leg. null if none.
	 */
	public static DataSet getRelaySocketInfo(String messageId, boolean relay)
	{
		synchronized( relaySocketInfoList )
		{
			for( int i = 0; i < relaySocketInfoList.size(); i++ )
			{
				DataSet dataSet = ( DataSet )relaySocketInfoList.get( i );
				String socketType = dataSet.getString( "SOCKET_TYPE" );
				boolean isRelay = socketType.equals( CONN_SEND_RELAY ) || socketType.equals( CONN_RECV_RELAY );
				if( (isRelay == relay) && ((MessageStore)dataSet.getObject( "MESSAGE" )).getMessageId().equals( messageId ) )
				{
					return dataSet;
				}
			}
		}
		return null;
	}

	/**
	 * Registers one leg of a session, with a new MessageStore for the data read from it.
	 */
	public static DataSet addRelaySocketInfoProxyToHost(String socketType, String messageId, Socket socket, InputStream input, OutputStream output) throws IOException
	{
		Message message = new Message( messageId );
		DataSet dataSet = new DataSet();
		dataSet.setObject( "MESSAGE", new MessageStore( messageId, socketType ) );
		dataSet.setObject( "SOCKET", socket );
		dataSet.setObject( "INPUT", input );
		dataSet.setObject( "OUTPUT", output );
		dataSet.setString( "SOCKET_TYPE", socketType );
		dataSet.setString( "PROTOCOL", message.protocolType );
		dataSet.setString( "ID", message.id );
		dataSet.setString( "HOST", message.host );
		dataSet.setInteger( "PORT", message.port );
		dataSet.setString( "RECV_ID", message.recvId );
		dataSet.setString( "DEST_HOST", message.destHost );
		dataSet.setInteger( "DEST_PORT", message.destPort );
		dataSet.setString( "POOL", "" );
		dataSet.setLong( "INPUT_CLOSE", 0 );
		dataSet.setLong( "OUTPUT_CLOSE", 0 );
		dataSet.setLong( "LAST_MODIFIED", System.currentTimeMillis() );
		String key = getSessionKey( dataSet );
		synchronized( relaySocketInfoList )
		{
			// placed after the other leg of the same session, if any
			int index = relaySocketInfoList.size();
			for( int i = 0; i < relaySocketInfoList.size(); i++ )
			{
				if( getSessionKey( ( DataSet )relaySocketInfoList.get( i ) ).equals( key ) )
				{
					index = i + 1;
				}
			}
			relaySocketInfoList.add( index, dataSet );
		}
		return dataSet;
	}

	private static String getSessionKey(DataSet dataSet)
	{
		return dataSet.getString( "PROTOCOL" ) + "\t" + dataSet.getString( "ID" ) + "\t" + dataSet.getString( "HOST" ) + ":" + dataSet.getInteger( "PORT" )
			+ "\t" + dataSet.getString( "RECV_ID" ) + "\t" + dataSet.getString( "DEST_HOST" ) + ":" + dataSet.getInteger( "DEST_PORT" );
	}

	/**
	 * Closes the leg's socket and drops it.
	 */
	static void removeRelaySocketInfo(DataSet dataSet)
	{
		synchronized( relaySocketInfoList )
		{
			relaySocketInfoList.remove( dataSet );
		}
		Socket socket = null;
		synchronized( dataSet )
		{
			long now = System.currentTimeMillis();
			if( dataSet.getLong( "INPUT_CLOSE" ) == 0 ) dataSet.setLong( "INPUT_CLOSE", now );
			if( dataSet.getLong( "OUTPUT_CLOSE" ) == 0 ) dataSet.setLong( "OUTPUT_CLOSE", now );
			socket = ( Socket )dataSet.getObject( "SOCKET" );
		}
		try
		{
			if( socket != null ) socket.close();
		}
		catch( Exception e )
		{
			if(Statics.stdout) e.printStackTrace();
		}
	}

	public static int countRelaySocketInfoList()
	{
		synchronized( relaySocketInfoList )
		{
			return relaySocketInfoList.size();
		}
	}

	public static List getRelaySocketConnList()
	{
		synchronized( relaySocketInfoList )
		{
			return new ArrayList( relaySocketInfoList );
		}
	}
}
