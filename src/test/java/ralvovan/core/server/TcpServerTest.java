/*
 * Runs a TcpServer on an ephemeral loopback port that hands each accepted socket to an Echo task.
 * It checks that two open clients are answered independently. The server is added to an
 * AsynchroTaskManager, and finally shuts down both.
 */
package ralvovan.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import lib.serv.AsynchroTaskManager;
import lib.serv.Task;

class TcpServerTest
{
	/** Echoes every byte until the client closes. */
	public static class Echo extends Task
	{
		public void execute()
		{
			// The accepted socket arrives as values[0]. Try-with-resources closes it when the
			// client ends the stream or an I/O error occurs.
			try (Socket socket = (Socket)values[0])
			{
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				for (int b; (b = in.read()) != -1;)
				{
					out.write(b);
					// Flushing every byte lets the client read it at once.
					out.flush();
				}
			}
			catch (IOException e) {}
		}
	}

	@Test
	void echoTasksAnswerTwoClientsAtOnce() throws Exception
	{
		AsynchroTaskManager tasks = new AsynchroTaskManager(0, 0, 1);
		TcpServer server = new TcpServer(tasks, Echo.class, "127.0.0.1", 0, 20000, true, true, false);
		assertTrue(tasks.add(server));
		assertTrue(server.isStarted());
		try (Socket a = new Socket("127.0.0.1", server.getLocalPort()); Socket b = new Socket("127.0.0.1", server.getLocalPort()))
		{
			// Read timeouts turn a missing answer into a failure after 20 seconds instead of a
			// hang.
			a.setSoTimeout(20000);
			b.setSoTimeout(20000);
			a.getOutputStream().write('a');
			b.getOutputStream().write('b');
			// b is answered while a's task still blocks on its open connection
			assertEquals('b', b.getInputStream().read());
			// a is answered only after b's full exchange, while a's connection stays open.
			assertEquals('a', a.getInputStream().read());
		}
		finally
		{
			server.shutdown();
			tasks.shutdown();
		}
	}
}
