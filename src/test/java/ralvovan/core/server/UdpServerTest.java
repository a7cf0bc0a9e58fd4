/*
 * Starts a UdpServer on a loopback port, sends it ping and expects PING back. The reply comes from
 * an Upper task that uses the server's getPacket and sendPacket. Upper is handed to the server as
 * a class, so it reaches the server through the static field. Statics.conf is replaced with one
 * setting UDP_PACKET_SIZE to 512 and restored in finally.
 */
package ralvovan.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import lib.serv.AsynchroTaskManager;
import lib.serv.Task;
import lib.util.DataSet;
import ralvovan.core.constant.Statics;

class UdpServerTest
{
	static UdpServer server;

	/** Takes the datagram and answers it upper-cased through the server. */
	public static class Upper extends Task
	{
		public void execute()
		{
			try
			{
				DatagramPacket p = server.getPacket();
				// ISO8859_1 maps each byte to one char, so 4 request bytes give a 4-byte reply.
				String text = new String(p.getData(), 0, p.getLength(), "ISO8859_1").toUpperCase();
				server.sendPacket(p.getAddress().getHostAddress(), p.getPort(), text.getBytes("ISO8859_1"), 20);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Test
	void taskAnswersDatagramWithSendPacket() throws Exception
	{
		DataSet saved = Statics.conf;
		Statics.conf = new DataSet();
		Statics.conf.setInteger("SOCKET_CONF", "UDP_PACKET_SIZE", 512);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		int port;
		// Binds and releases a datagram socket to learn a free port, since the server needs a
		// concrete port.
		try (DatagramSocket free = new DatagramSocket(0, loopback))
		{
			port = free.getLocalPort();
		}
		AsynchroTaskManager tasks = new AsynchroTaskManager(0, 0, 1);
		server = new UdpServer(tasks, Upper.class, "127.0.0.1", port, 20000, true);
		try (DatagramSocket client = new DatagramSocket(0, loopback))
		{
			assertTrue(tasks.add(server));
			assertTrue(server.isStarted());
			client.setSoTimeout(20000);
			client.send(new DatagramPacket("ping".getBytes("ISO8859_1"), 4, loopback, port));
			// 64 bytes hold the 4-byte reply, and getLength gives the count actually received.
			DatagramPacket answer = new DatagramPacket(new byte[64], 64);
			client.receive(answer);
			assertEquals("PING", new String(answer.getData(), 0, answer.getLength(), "ISO8859_1"));
		}
		finally
		{
			server.shutdown();
			tasks.shutdown();
			Statics.conf = saved;
		}
	}
}
