/*
 * Copies buffered data from a MessageStore to a connection's output stream until the receiver that
 * fills the store has closed and the store is drained. sendDest writes to a plain stream and stops
 * on the first error. sendRelay writes to a relay stream: it reconnects after a quick failure,
 * sends a noop at a set interval, and ends by writing a terminate marker and, if the receiver has
 * one, its auth tag. The messageStore monitor guards the store, the closed flag and the
 * wait/notify handshake with the filling side. A static map hands out random strings that are
 * unique among those not yet removed.
 */
package ralvovan.core.socket;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import lib.serv.Task;
import lib.util.Util;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;

public class RelaySender extends Task implements ParamNames, CoreTypes
{
	/**
	 * Shared by all instances and guarded by locking the map itself; each key is also its own
	 * value, so the map only records which strings are in use.
	 */
	private static Map randomList = new HashMap();
	protected MessageStore messageStore;
	/**
	 * Written in the finally blocks and read by closed(), both under the messageStore lock.
	 */
	protected boolean closed = false;

	public RelaySender(MessageStore messageStore)
	{
		this.messageStore = messageStore;
	}

	/**
	 * Does nothing here; the subclasses override it to choose a send loop.
	 */
	public void execute()
	{
	}

	/**
	 * Returns the sum of the byte counts reported by messageStore.send. An empty pass after the
	 * receiver closes sets isEndCheck, and the next empty pass exits, so data stored just before
	 * the close is still written.
	 */
	public long sendDest(RelayReceiver relayReceiver, RelayConnection relayConnection)
	{
		long size = 0;
		try
		{
			boolean isEndCheck = false;
			OutputStream soutd = relayConnection.getOutputStream();
			while( soutd != null )
			{
				synchronized( messageStore )
				{
					int send = messageStore.send( soutd, false, false );
					size += send;
					if( send > 0 )
					{
						relayConnection.updateOutput();
					}
					else if( relayReceiver.closed() )
					{
						if( isEndCheck )
						{
							break;
						}
						isEndCheck = true;
					}
					else
					{
						// wait releases the store lock so the filling side can add data and
						// notify; the timeout makes the loop recheck receiver closure even without
						// a notify. An interrupt or other failure ends the loop.
						try{ messageStore.wait( WAITING_INTERVAL_MESSAGE_SYNC ); }
						catch( Exception e ){ if(Statics.stdout) e.printStackTrace(); break; }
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
			// Runs on every exit, so threads waiting on the store are woken and see the store
			// stopped.
			synchronized( messageStore )
			{
				closed = true;
				messageStore.stop();
				messageStore.notifyAll();
			}
			relayConnection.closeOutput( true );
		}
		return size;
	}

	/**
	 * The output stream is fetched again on each pass, so a stream replaced by reconnect is picked
	 * up; tcpHalfClose is passed through to closeOutput at the end.
	 */
	public long sendRelay(RelayReceiver relayReceiver, RelayConnection relayConnection, boolean tcpHalfClose)
	{
		long size = 0;
		try
		{
			OutputStream soutrL = null;
			long timeOut0 = System.currentTimeMillis();
			long timeOut1 = System.currentTimeMillis();
			// Example: with checkTime 1, a write failure 1.5 s after the last successful send (or
			// the start) gives up, while one at 0.4 s tries a reconnect.
			int checkTime = 1;//sec 此时间内に送信できなければ再接続
			int noopTime = Statics.conf.getInteger( "SERVER_CONF", "NOOP_INTERVAL" ); //sec NOOP送信の時間間隔 0の場合は30sec
			if( noopTime == 0 )
			{
				noopTime = DEFAULT_NOOP_INTERVAL;
			}
			boolean isConnectCheck = false;
			boolean isEndCheck = false;
			byte[] authTag  = null;
			while( (soutrL = relayConnection.getOutputStream()) != null ) //再接続する
			{
				try
				{
					synchronized( messageStore )
					{
						// isConnectCheck is true only for the first send after a reconnect.
						int send = messageStore.send( soutrL, true, isConnectCheck );
						isConnectCheck = false;
						size += send;
						if( send > 0 )
						{
							relayConnection.updateOutput();
							timeOut0 = System.currentTimeMillis();
						}
						else if( relayReceiver.closed() ) // 現在送信分以降リレー継続無し
						{
							// Same two-pass end check as sendDest; on exit the terminate marker
							// and the optional auth tag go to the relay. continue skips the noop
							// check while ending.
							if( isEndCheck )
							{
								try
								{
									messageStore.terminate( soutrL );
									authTag = relayReceiver.getAuthTag();
									if( authTag != null )
									{
										messageStore.writeWaitFor( soutrL, authTag );
									}
								}
								catch( Exception e )
								{
									if(Statics.stdout) e.printStackTrace();
								}
								break;
							}
							isEndCheck = true;
							continue;
						}
						else
						{
							try{ messageStore.wait( WAITING_INTERVAL_MESSAGE_SYNC ); }
							catch( Exception e ){ if(Statics.stdout) e.printStackTrace(); break; }
						}
					}
				}
				catch( Exception e )
				{
					if(Statics.stdout) e.printStackTrace();
					if( (System.currentTimeMillis()-timeOut0) > 1000L*checkTime )
					{
						try
						{
							synchronized( messageStore )
							{
								messageStore.terminate( soutrL );
								authTag = relayReceiver.getAuthTag();
								if( authTag != null )
								{
									messageStore.writeWaitFor( soutrL, authTag );
								}
							}
						}
						catch( Exception e1 )
						{
							if(Statics.stdout) e1.printStackTrace();
						}
						relayConnection.closeRelaySocketInfo();
						break;
					}
					else
					{
						// Comparing the stream under the connection lock means a stream that was
						// already replaced is not reconnected again; the loop picks up the new
						// stream on its next pass.
						synchronized( relayConnection )
						{
							if( soutrL == relayConnection.getOutputStream() )
							{
								isConnectCheck = true;
								if( !relayConnection.reconnect( messageStore ) )
								{
									break;
								}
							}
						}
					}
				}
				// timeOut1 is reset only here, so a noop goes out about every noopTime seconds
				// even while data is flowing, and noop failures are ignored.
				if( (System.currentTimeMillis()-timeOut1) > 1000L*noopTime ) // NOOP送信
				{
					try
					{
						messageStore.noop( soutrL );
					}
					catch( Exception e )
					{
						if(Statics.stdout) e.printStackTrace();
					}
					timeOut1 = System.currentTimeMillis();
				}
			}
		}
		catch( Exception e )
		{
			if(Statics.stdout) e.printStackTrace();
		}
		finally
		{
			synchronized( messageStore )
			{
				closed = true;
				messageStore.stop();
				messageStore.notifyAll();
			}
			relayConnection.closeOutput( tcpHalfClose );
		}
		return size;
	}

	/**
	 * Loops until Util.random() gives a string not yet in the map, then registers it. Returns null
	 * only if an exception is thrown before that.
	 */
	public static String newRnadom()
	{
		String random = null;
		try
		{
			while( true )
			{
				synchronized( randomList )
				{
					random = Util.random() + "";
					if( randomList.get( random ) == null )
					{
						randomList.put( random, random );
						break;
					}
				}
			}
		}
		catch( Exception e )
		{
			if(Statics.stdout) e.printStackTrace();
		}
		return random;
	}

	/**
	 * Parses msg as a Message and frees its random value; a parse failure is only printed.
	 */
	public static void removeRandom(String msg)
	{
		try
		{
			Message message = new Message( msg );
			synchronized( randomList )
			{
				randomList.remove( message.random );
			}
		}
		catch( Exception e )
		{
			if(Statics.stdout) e.printStackTrace();
		}
	}

	public boolean closed()
	{
		synchronized( messageStore )
		{
			return closed;
		}
	}
}
