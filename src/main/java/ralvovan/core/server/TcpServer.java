/*
 * Accepts TCP connections, plain or SSL, and hands each one to a new instance of taskClass added
 * to the task manager. execute first opens the listening socket and publishes the result through
 * started and createServerSocket. It then loops on accept until shutdown clears started, or stops
 * after the first connection when loop is false. Connections the manager refuses are closed.
 */
package ralvovan.core.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import lib.net.SocketHandler;
import lib.serv.AsynchroTaskManager;
import lib.serv.Task;

import ralvovan.core.constant.Statics;

public class TcpServer extends Server  
{
  private static final int DEFAULT_BACKLOG = 1024;
  private static int currentMaxRelayConnNum = 0;

  private ServerSocket listenSocket;
  private int backlog = DEFAULT_BACKLOG;
  private boolean blockTimeout;
  private boolean useSsl;

  public TcpServer(AsynchroTaskManager transactions,Class taskClass,String host,int port,int timeoutMillis,boolean loop,boolean blockTimeout,boolean useSsl) {
    super(transactions, taskClass, host, port, timeoutMillis, loop);
    this.blockTimeout = blockTimeout;
    this.useSsl = useSsl;
  }
   
  public void execute() 
  {
    try
    {
      // A negative port disables the server; because this return is inside the try, the finally
      // block below still runs, so isStarted reports false at once and the failure message is
      // printed.
      if (port <= -1) return;
 
      if (!useSsl)
      {
        this.listenSocket = SocketHandler.createServerSocket(host,port,backlog);
      }
      else if (Statics.conf != null)
      {
        String baseDirectory = Statics.conf.getString("SERVER_CONF","BASE_DIRECTORY");
        String keyStorePath = Statics.conf.getString("SERVER_CONF","SSL_KEY_STORE_PATH");
        String keyStorePassphrase = Statics.conf.getString("SERVER_CONF","SSL_KEY_STORE_PASSPHRASE");
        String cipherSuiteString = Statics.conf.getString("SERVER_CONF","SSL_ENABLED_CIPHER_SUITES");
        // An empty setting gives null, not the one-element array holding an empty name that split
        // would return.
        String[] cipherSuites = (cipherSuiteString.length() > 0) ? cipherSuiteString.split(",") : null;
        // relative key store paths are resolved against the base directory
        if ((keyStorePath.indexOf(":\\") == -1) && (!keyStorePath.startsWith("/"))) keyStorePath = baseDirectory + File.separator + keyStorePath;
        this.listenSocket = SocketHandler.createSSLServerSocket(host,port,backlog,keyStorePath,keyStorePassphrase,null,null,cipherSuites);
      }
      // With port 0 the system picks a free port, so the bound number is read back for the logs
      // and the workers. If SSL is requested while Statics.conf is null, listenSocket is still
      // null here and the exception lands in the catch below.
      this.port = listenSocket.getLocalPort();
    }
    catch (Exception e){ e.printStackTrace(); }
    finally
    {
      // Set on every path, success or not, so isStarted stops waiting; started is set before it.
      started = (listenSocket != null);
      createServerSocket = true;
      if (listenSocket == null)
      {
        if (Statics.stdout) System.err.println("couldn't create a new TCP ServerSocket." + " host: " + host + " port: " + port);
        return;
      }
    }

    try
    {
      if(Statics.stdout) System.out.println("TCP server" + " host: " + host + " port: " + port + " accepting..." );
      do
      {
        if (listenSocket == null)
        {
          if(Statics.stdout) System.out.println("TcpServer.execute: listenSocket is null");
          break;
        }
        // Blocks until a client connects; a shutdown from another thread closes the socket, which
        // makes accept throw and ends the loop through the outer catch.
        Socket newSocket = listenSocket.accept();
        lastReceivedTime = System.currentTimeMillis();
        if (newSocket == null) break;

        try
        {
          // Without blockTimeout each read on the accepted socket waits at most 1 ms before a
          // SocketTimeoutException.
          if (blockTimeout) newSocket.setSoTimeout(timeoutMillis);
          else              newSocket.setSoTimeout(1);
          Task worker = (Task)taskClass.newInstance();
          // The timeout goes to the worker in whole seconds, so 30500 ms becomes 30.
          worker.init(new Object[]{newSocket,host,new Integer(port),new Integer(timeoutMillis/1000)});
          boolean res = transactions.add(worker);
          if (!res)
          {
            newSocket.close();
            throw new IOException("could not add connection to the transactions." 
                                   + " now tasks: " + transactions.getNowTasks()
                                   + " max tasks: " + transactions.getMaxTasks());
          } 
        }
        catch (Exception e)
        {
          if (Statics.stdout) e.printStackTrace();
          if (Statics.stdout) Statics.logger.printError("TcpServer.execute: " + e + " " + newSocket);
        }

        // This stop happens whether the hand-off above succeeded or not.
        if (!loop)
        {
          shutdown();
          break;
        }
      }
      while (started);
      if(Statics.stdout) System.out.println("TCP server" + " host: " + host + " port: " + port + " shutdown..");
    }
    catch(Exception e) 
    {
      if(Statics.stdout) e.printStackTrace();
    }
    finally
    {
      shutdown();
    }
    return;
  }
  
  public void shutdown()
  {
    // A second call, such as the one in execute's finally, ends in the empty catch because
    // listenSocket is already null by then.
    try
    {
      started = false;
      listenSocket.close();
      listenSocket = null;
    }
    catch (Exception e) {}
  }

  public int getLocalPort()
  {
    if (listenSocket == null) return -1;
    return listenSocket.getLocalPort();
  }

  public boolean isClosed()
  {
    if (listenSocket == null) return true;
    return listenSocket.isClosed();
  }

}
