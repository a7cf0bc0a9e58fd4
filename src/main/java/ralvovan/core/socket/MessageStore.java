package ralvovan.core.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;
import ralvovan.core.constant.Statics;

/**
 * The data read from one leg of a relay session, waiting to be written to the other leg. The
 * reading task adds, the writing task sends; both lock the store itself.
 */
public class MessageStore implements ParamNames, CoreTypes
{
	private String messageId;
	private String relayType;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private boolean stopped = false;
	private long total = 0;
	private long sent = 0;
	private long sentAtRaw = 0;
	private long currentTotal = 0;

	public MessageStore(String messageId, String relayType)
	{
		this.messageId = messageId;
		this.relayType = relayType;
	}

	public String getMessageId()
	{
		return messageId;
	}

	/**
	 * The socket type of the leg the data was read from.
	 */
	public String getRelayType()
	{
		return relayType;
	}

	/**
	 * Waits while much is pending (until the writer catches up or the store is stopped).
	 */
	public synchronized void add(byte[] bytes)
	{
		while( !stopped && (pending.size() >= DEFAULT_MESSAGE_SIZE) )
		{
			try{ wait( WAITING_INTERVAL_MESSAGE_SYNC ); }
			catch( Exception e ){ if(Statics.stdout) e.printStackTrace(); break; }
		}
		pending.write( bytes, 0, bytes.length );
		total += bytes.length;
		notifyAll();
	}

	/**
	 * Writes the pending data, to the relay with a CTRL_CODE_ESCAPE before each byte that is a
	 * control code, else raw. connectCheck marks the first send after a reconnect; the relay
	 * resumes no session, so there is nothing to resend. Returns the data bytes written.
	 */
	public synchronized int send(OutputStream out, boolean relay, boolean connectCheck) throws IOException
	{
		int size = pending.size();
		if( size == 0 )
		{
			return 0;
		}
		byte[] data = pending.toByteArray();
		if( relay )
		{
			ByteArrayOutputStream escaped = new ByteArrayOutputStream( size + size / 64 + 16 );
			for( int i = 0; i < size; i++ )
			{
				int b = data[i] & 0xFF;
				if( (b == CTRL_CODE_ESCAPE) || (b == CTRL_CODE_NOOP) || (b == CTRL_CODE_RESET) || (b == CTRL_CODE_TERMINATE) )
				{
					escaped.write( CTRL_CODE_ESCAPE );
				}
				escaped.write( b );
			}
			escaped.writeTo( out );
		}
		else
		{
			out.write( data, 0, size );
		}
		out.flush();
		pending.reset();
		sent += size;
		notifyAll();
		return size;
	}

	public synchronized void terminate(OutputStream out) throws IOException
	{
		out.write( CTRL_CODE_TERMINATE );
		out.flush();
	}

	/**
	 * Waits until all data added so far is sent, then writes the bytes raw (a tag). Gives up, writing
	 * nothing, once the store is stopped with data still pending.
	 */
	public synchronized void writeWaitFor(OutputStream out, byte[] bytes) throws IOException
	{
		while( pending.size() > 0 )
		{
			if( stopped )
			{
				return;
			}
			try{ wait( WAITING_INTERVAL_MESSAGE_SYNC ); }
			catch( InterruptedException e ){ throw new IOException( e ); }
		}
		out.write( bytes );
		out.flush();
		sentAtRaw = sent;
		notifyAll();
	}

	/**
	 * Writes a CTRL_CODE_NOOP, except right after the last byte of a 100 KiB block whose tag is
	 * not written yet: the tag must follow the block directly.
	 */
	public synchronized void noop(OutputStream out) throws IOException
	{
		if( (sent > sentAtRaw) && (sent % PORY1305_TARGET_DATA_SIZE == 0) )
		{
			return;
		}
		out.write( CTRL_CODE_NOOP );
		out.flush();
	}

	/**
	 * Pending data is kept, so the writer still drains it.
	 */
	public synchronized void stop()
	{
		stopped = true;
		notifyAll();
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getCurrentTotal()
	{
		return currentTotal;
	}

	public synchronized void setCurrentTotal(long currentTotal)
	{
		this.currentTotal = currentTotal;
	}
}
