/*
 * Sets up a two-way TCP pipe for one message received over a relay socket. It parses the message
 * id into the destination and options, wraps the relay socket in a RelayConnection, and reuses a
 * stored destination socket or opens a new one through ProxyManager. It then builds four tasks in
 * two receiver/sender pairs that share a MessageStore: relay to messageStores to destination, and
 * destination to messageStoreD to relay. Each sender gets the receiver that fills its store, so it
 * can tell when input has ended. Setup errors are logged with the message id and no task is
 * registered.
 */
package ralvovan.core.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lib.serv.Task;
import lib.util.DataSet;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.ProxyManager;

public class TcpRecvSocketPiper extends Task implements ParamNames, CoreTypes
{
	private int relayNo;

	private String id;
	private String host;
	private int port;
	private String destHost;
	private int destPort;
	private int retry = 0;
	private int retryInterval = 0;
	private int destConnTimeout = 0;
	private int destReadTimeout = 0;
	/**
	 * messageIdS is the id as received; messageIdR is rebuilt from its parts plus this server's
	 * ID.
	 */
	private String messageIdS;
	private String messageIdR;
	private byte[] bytesR1 = null;
	private int lengthR1 = 0;
	private String lineR1 = "";
	private byte[] bytesR2 = null;
	private int lengthR2 = 0;

	public TcpRecvSocketPiper(int relayNo)
	{
		this.relayNo = relayNo;
	}

	public void execute()
	{
		Socket dsocket = null;
		try
		{
			// Input layout: 0 message id, 1 relay socket, 2 its input, 3 its output, 5 to 8 the
			// relay and destination keys and nonces. Slot 4 is filled with the relay DataSet
			// further down.
			messageIdS = ( String )values[0];

			// Supplies the id, hosts, ports, timestamp, random value and the send attributes read
			// below.
			Message message = new Message( messageIdS );

			final Socket socket = ( Socket )values[1];
			InputStream sinso = ( InputStream )values[2];
			OutputStream soutso = ( OutputStream )values[3];
			DataSet dataSet = null;
			String relayKey = ( String )values[5];
			String relayNonce = ( String )values[6];
			String destKey = ( String )values[7];
			String destNonce = ( String )values[8];

			if(Statics.stdout){ System.out.println( "#TcpRecvSocketPiper: socket=" + dsocket ); }

			String serverId = Statics.conf.getString( "SERVER_CONF", "ID" );
			id = message.id;
			host = message.host;
			port = message.port;
			destHost = message.destHost;
			destPort = message.destPort;

			String random = message.random;
			long timestamp = message.timestamp;

			String relayHost = message.getSendAttr( "relayhost" );
			int relayPort = Util.toInteger( message.getSendAttr( "relayport" ) );
			int destRetry = Util.toInteger( message.getSendAttr( "destretry" ) );
			int destRetryInterval = Util.toInteger( message.getSendAttr( "destretryi" ) );
			String localHost = message.getSendAttr( "localhost" );
			int localPort = Util.toInteger( message.getSendAttr( "localport" ) );
			destConnTimeout = Util.toInteger( message.getSendAttr( "destctimeout" ) );
			destReadTimeout = Util.toInteger( message.getSendAttr( "destrtimeout" ) );
			float recvVersion = Util.toFloat( message.getSendAttr( "recvver" ) );

			// Rebuilt with protocol "tcp" and the same timestamp and random value as the incoming
			// message.
			messageIdR = Message.createRecvMessageId( "tcp", timestamp, random, id, host, port, serverId, destHost, destPort, message.connAttr );

			final RelayConnection relayConnections = new RelayConnection( serverId, messageIdS, messageIdR, socket, sinso, soutso );
			// If the relay connection does not start, the task returns before any destination
			// socket is touched.
			if( !relayConnections.start() )
			{
				return;
			}

			// A stored entry for this message id means the destination socket already exists, so
			// it is reused instead of opened.
			dataSet = RelaySocketManager.getRelaySocketInfo( messageIdS, false );
			MessageStore messageStoreD = null;
			if( dataSet == null ) // dest → relay 準備
			{
				// Timeouts are in seconds and become milliseconds below. Example: destctimeout 5
				// gives a 5000 ms connect timeout; a missing or zero destrtimeout passes 0.
				int timeOut = Statics.conf.getInteger( "SOCKET_CONF", "CONN_TIMEOUT" );
				if( destConnTimeout > 0 )
				{
					timeOut = destConnTimeout;
				}
				int readTimeOut = 0;
				if( destReadTimeout > 0 )
				{
					readTimeOut = destReadTimeout;
				}

				dsocket = ProxyManager.getDestSocket( destHost, destPort, false, 1000*timeOut, 1000*readTimeOut, destRetry, destRetryInterval, localHost, localPort );

				BufferedInputStream dsinso = new BufferedInputStream( dsocket.getInputStream() );
				BufferedOutputStream soutdo = new BufferedOutputStream( dsocket.getOutputStream() );
				// Registers the socket and buffered streams under messageIdS; the returned DataSet
				// also holds the MESSAGE store read below.
				dataSet = RelaySocketManager.addRelaySocketInfoProxyToHost( "recv_host", messageIdS, dsocket, dsinso, soutdo );
			}
			else
			{
				synchronized( dataSet )
				{
					// dsocket comes from the stored entry so the destination sender can half-close
					// it.
					dsocket = ( Socket )dataSet.getObject( "SOCKET" );
					InputStream dsinso = ( InputStream )dataSet.getObject( "INPUT" );
					OutputStream soutdo = ( OutputStream )dataSet.getObject( "OUTPUT" );
				}
			}
			synchronized( dataSet )
			{
				// Read under the DataSet lock, as the other DataSet reads here are.
				messageStoreD = ( MessageStore )dataSet.getObject( "MESSAGE" );
			}

			// Wraps the destination entry so both directions can use the same connection API.
			RelayConnection relayConnectiond = new RelayConnection( messageIdS, messageIdS, messageIdR, dataSet  );

			DataSet dataSets = relayConnections.getRelaySocketInfo();

			MessageStore messageStores = null;
			synchronized( dataSets )
			{
				messageStores = ( MessageStore )dataSets.getObject( "MESSAGE" );
			}

			values[4] = dataSets;

			// ISO8859_1 maps each char 0 to 255 to a single byte, so key and nonce bytes keep their
			// values.
			byte[] relayKeyBytes = Util.toText( relayKey ).getBytes( "ISO8859_1" );
			byte[] relayNonceBytes = Util.toText( relayNonce ).getBytes( "ISO8859_1" );
			byte[] destKeyBytes = Util.toText( destKey ).getBytes( "ISO8859_1" );
			byte[] destNonceBytes = Util.toText( destNonce ).getBytes( "ISO8859_1" );

			// Reads relay input into messageStores, using the relay key and nonce bytes; its end
			// is logged with the bytes received.
			RelayReceiver relayReceiverr = new RelayReceiver( messageStores, relayKeyBytes, relayNonceBytes, recvVersion )
			{
				public void execute()
				{
					RelaySender relaySender = ( RelaySender )values[0];
					RelayConnection relayConnection = ( RelayConnection )values[1];

					long size = 0;
					try
					{
						size = receiveRelay( relaySender, relayConnection, null );
					}
					catch( Exception e )
					{
						if(Statics.stdout) e.printStackTrace();
					}
					finally
					{
						Statics.logger.printNotice( "RECV<-relay: " + messageIdS + " end R:" + size );
					}
				}
			};

			// Drains messageStores to the destination with sendDest.
			RelaySender relaySendersd = new RelaySender( messageStores )
			{
				private OutputStream soutsR = null;

				public void execute()
				{
					final RelayReceiver relayReceiverd = ( RelayReceiver )values[0];
					RelayConnection relayConnectiond = ( RelayConnection )values[1];
					final Socket dsocket = ( Socket )values[2];
					soutsR = relayConnectiond.getOutputStream();
					long size = 0;
					try
					{
						size = sendDest( relayReceiverd, relayConnectiond );
					}
					catch( Exception e )
					{
						if(Statics.stdout) e.printStackTrace();
					}
					finally
					{
						// When half-close applies to this socket, only the destination's output is
						// shut, so it sees end of stream while its replies can still be read.
						if( ProxyManager.tcpHalfClose( dsocket ) )
						{ // relay→destの終了時 half closeにする server
							try
							{
								if( dsocket != null )
								{
									dsocket.shutdownOutput();
								}
							}
							catch( Exception e )
							{
								if(Statics.stdout) e.printStackTrace();
							}
						}
						// Starts empty, so if parsing or building the notice fails the end line is
						// still logged.
						String callback = "";
						try
						{
							Message message = new Message( messageIdS );
							int proxyPort = Util.toInteger( message.getSendAttr( "proxyport" ) );
							callback = Statics.notice( "[" + Statics.idPrefix( message.id ) + "] server sending end " + message.protocolType.toUpperCase() + ":" + proxyPort + "(" + message.port + ") size:" + size );
						}
						catch( Exception e ){}
						Statics.logger.printNotice( "RECV->dest: " + messageIdS + " end W:" + size + callback );
					}
				}
			};

			// Reads destination input into messageStoreD with the destination key and nonce; it
			// also gets the relay connection.
			RelayReceiver relayReceiverd = new RelayReceiver( messageStoreD, destKeyBytes, destNonceBytes, recvVersion )
			{
				public void execute()
				{
					RelaySender relaySenderd = ( RelaySender )values[0];
					RelayConnection relayConnectiond = ( RelayConnection )values[1];
					RelayConnection relayConnections = ( RelayConnection )values[2];

					long size = 0;
					try
					{
						size = receiveDest( relaySenderd, relayConnectiond, relayConnections );
					}
					catch( Exception e )
					{
						if(Statics.stdout) e.printStackTrace();
					}
					finally
					{
						String callback = "";
						try
						{
							Message message = new Message( messageIdS );
							int proxyPort = Util.toInteger( message.getSendAttr( "proxyport" ) );
							callback = Statics.notice( "[" + Statics.idPrefix( message.id ) + "] server receiving end " + message.protocolType.toUpperCase() + ":" + proxyPort + "(" + message.port + ") size:" + size );
						}
						catch( Exception e ){}
						Statics.logger.printNotice( "RECV<-dest: " + messageIdS + " end R:" + size + callback );
					}
				}
			};

			// Drains messageStoreD back to the relay with sendRelay, asking for a half-close at
			// the end.
			RelaySender relaySenders = new RelaySender( messageStoreD )
			{
				public void execute()
				{
					final RelayReceiver relayReceivers = ( RelayReceiver )values[0];
					RelayConnection relayConnections = ( RelayConnection )values[1];

					long size = 0;
					try
					{
						size = sendRelay( relayReceivers, relayConnections, true );
					}
					catch( Exception e )
					{
						if(Statics.stdout) e.printStackTrace();
					}
					finally
					{
						Statics.logger.printNotice( "RECV->relay: " + messageIdS + " end W:" + size );
					}
				}
			};

			// Each receiver is given the sender that drains the same store, and each sender the
			// receiver that fills it.
			relayReceiverr.init( new Object[]{ relaySendersd, relayConnections } );
			relaySendersd.init( new Object[]{ relayReceiverr, relayConnectiond, dsocket } );

			relayReceiverd.init( new Object[]{ relaySenders, relayConnectiond, relayConnections } );
			relaySenders.init( new Object[]{ relayReceiverd, relayConnections } );

			// All four tasks are initialised before any is added to Statics.sockets.
			Statics.sockets.add(relayReceiverr);
			Statics.sockets.add(relaySendersd);
			Statics.sockets.add(relayReceiverd);
			Statics.sockets.add(relaySenders);
		}
		catch( Exception e )
		{
			if(Statics.stdout) e.printStackTrace();
			// Logs any setup failure with the message id; nothing was added to Statics.sockets if
			// this is reached.
			Statics.logger.printError( "TcpRecvSocketPiper: " + messageIdS + " " + e );
		}
	}
}
