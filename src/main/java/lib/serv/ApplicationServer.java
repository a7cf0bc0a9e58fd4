package lib.serv;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lib.util.DataSet;

/**
 * A small server on the loopback address, at the settings section's PORT (or the given port), that
 * runs one task of taskClass per accepted connection. The task gets
 * {socket, settings, section name, logger}.
 */
public class ApplicationServer
{
	private static final int READ_TIMEOUT = 20 * 1000;

	private Class taskClass;
	private volatile DataSet conf;
	private String section;
	private Logger logger;
	private int port;
	private AsynchroTaskManager clientConnectionTasks = new AsynchroTaskManager(0, 0, 1);

	private ServerSocket serverSocket = null;
	private volatile boolean bindTried = false;
	private volatile boolean started = false;

	/**
	 * arg5, arg6, arg8 and arg9 are not used: the only caller passes null and false for them. A port
	 * of 0 takes the section's PORT.
	 */
	public ApplicationServer(Class taskClass, DataSet conf, String section, Logger logger, Object arg5, Object arg6, int port, boolean arg8, boolean arg9)
	{
		this.taskClass = taskClass;
		this.conf = conf;
		this.section = section;
		this.logger = logger;
		this.port = (port == 0) ? conf.getInteger(section, "PORT") : port;
	}

	/**
	 * Binds and accepts on a thread of its own; isStarted tells whether the bind succeeded.
	 */
	public void start()
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				accept();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void accept()
	{
		try
		{
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			started = true;
		}
		catch (Exception e)
		{
			if (logger != null) logger.printError("ApplicationServer: couldn't listen on port " + port + ". " + e);
		}
		finally
		{
			bindTried = true;
		}

		while (started)
		{
			Socket socket = null;
			try
			{
				socket = serverSocket.accept();
				socket.setSoTimeout(READ_TIMEOUT);
				Task task = (Task)taskClass.newInstance();
				task.init(new Object[]{socket, conf, section, logger});
				if (!clientConnectionTasks.add(task))
				{
					socket.close();
					if (logger != null) logger.printError("ApplicationServer: connection refused. " + clientConnectionTasks);
				}
			}
			catch (Exception e)
			{
				// closing the server socket in shutdown ends accept with an exception
				if (started && (logger != null)) logger.printError("ApplicationServer: " + e);
				try
				{
					if (socket != null) socket.close();
				}
				catch (Exception ee) {}
			}
		}
	}

	/**
	 * Waits (up to 60 s) until start has tried to bind, then tells whether it succeeded.
	 */
	public boolean isStarted()
	{
		for (long wait = 60 * 1000, sleepTime = 10; !bindTried; wait -= sleepTime)
		{
			if (wait <= 0) return false;
			try
			{
				Thread.sleep(sleepTime);
			}
			catch (Exception e) {}
		}
		return started;
	}

	public AsynchroTaskManager getClientConnectionTasks()
	{
		return clientConnectionTasks;
	}

	/**
	 * Connections accepted from now on get these settings.
	 */
	public void setServerConfig(DataSet conf)
	{
		this.conf = conf;
	}

	public void shutdown()
	{
		started = false;
		try
		{
			if (serverSocket != null) serverSocket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		clientConnectionTasks.shutdown();
	}
}
