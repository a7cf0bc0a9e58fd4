/*
 * Receives UDP datagrams on one socket and hands each to a new taskClass worker through a shared
 * five-slot array. All access to the last slot of that array happens under its lock. The receive
 * loop fills the slot only when it is empty, getPacket takes and clears it, and sendPacket waits
 * for it to be empty before sending. As in TcpServer, the bind result is published through started
 * and createServerSocket.
 */
package ralvovan.core.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import lib.serv.AsynchroTaskManager;
import lib.serv.Task;

import ralvovan.core.constant.Statics;

public class UdpServer extends Server
{
  private DatagramSocket listenSocket;
  // the last slot holds the received packet until a worker takes it
  private Object[] values;

  public UdpServer(AsynchroTaskManager transactions,Class taskClass,String host,int port,int timeoutMillis,boolean loop)
  {
    super(transactions,taskClass,host,port,timeoutMillis,loop);
  }
   
  public void execute() 
  {
    // Port 0 is rejected here, unlike in TcpServer, and this return sits outside the try, so
    // createServerSocket stays false and isStarted times out.
    if (port <= 0) return;

    try
    {
      InetAddress addr = null;
      // A null address makes DatagramSocket bind to the wildcard address.
      if ((host != null) && (host.length() > 0)) addr = InetAddress.getByName(host);
      listenSocket = new DatagramSocket(port,addr);
      // The 1 ms timeout keeps receive, which runs while holding the lock on values, from blocking
      // sendPacket and getPacket for long.
      listenSocket.setSoTimeout(1);
      port = listenSocket.getLocalPort();
    }
    catch (Exception e) 
    {
      if(Statics.stdout) e.printStackTrace();
    }
    finally
    {
      started = (listenSocket != null);
      createServerSocket = true;
      if (listenSocket == null) 
      {
        if(Statics.stdout) System.err.println("couldn't create a new UDP ServerSocket." + " host: " + host + " port: " + port);
        return;
      }
    }

    try
    {
      if(Statics.stdout) System.out.println("UDP server" + " host: " + host + " port: " + port + " accepting..." );
      // Every worker gets this same array, so the packet slot is shared state, not a per-worker
      // copy.
      values = new Object[]{listenSocket,host,new Integer(port),new Integer(timeoutMillis/1000),null};
      do
      {
        if (listenSocket == null)
        {
          if(Statics.stdout) System.out.println("UdpServer.execute: listenSocket is null");
          break;
        }
        // A fresh buffer and packet per datagram means the packet left in the slot is not
        // overwritten by the next receive.
        byte[] buffer = new byte[Statics.conf.getInteger("SOCKET_CONF","UDP_PACKET_SIZE")];
        DatagramPacket packet = new DatagramPacket(buffer,buffer.length);
        while (true)
        {
          if (listenSocket == null)
          {
            if(Statics.stdout) System.out.println("UdpServer.execute: listenSocket is null");
            break;
          }
          try
          {
            synchronized (values)
            {
              // The slot is claimed before receive so that, once a datagram arrives, the loop
              // breaks with the packet already in place for the worker.
              if (values[values.length - 1] == null)
              {
                values[values.length - 1] = packet;
                listenSocket.receive(packet);
                lastReceivedTime = System.currentTimeMillis();
                break;
              }
              else
              {
                // A previous packet has not been taken yet; wait releases the lock so getPacket
                // can clear the slot.
                try { values.wait(WAITING_INTERVAL_UDP_SYNC); } catch (InterruptedException ee) {}
              }
            }
          }
          catch (SocketTimeoutException ste)
          {
            synchronized (values)
            {
              // No datagram arrived within 1 ms, so the claim is dropped, letting sendPacket send
              // during the wait, and receive is tried again.
              values[values.length - 1] = null;
              try { values.wait(WAITING_INTERVAL_UDP_SYNC); } catch (InterruptedException ee) {}
              continue;
            }
          }
        }

        try
        {
          Task worker = (Task)taskClass.newInstance();
          worker.init(values);
          boolean res = transactions.add(worker);
          // Nothing is closed on refusal since the socket is shared; the packet stays in the slot
          // and the error only reaches the log.
          if (!res)
          {
            throw new IOException("could not add connection to the transactions." 
                                   + " now tasks: " + transactions.getNowTasks()
                                   + " max tasks: " + transactions.getMaxTasks());
          } 
        }
        catch (Exception e) 
        {
          if (Statics.stdout) Statics.logger.printError("UdpServer.execute: " + e);
        }

        if (!loop)
        {
          shutdown();
          break;
        }
      }
      while (started);
      if(Statics.stdout) System.out.println("UDP server" + " host: " + host + " port: " + port + " shutdown..");
    }
    catch(Exception e) 
    {
      // Once shutdown has cleared started, the error from the closed socket is not printed.
      if(started) e.printStackTrace();
    }
    finally
    {
      shutdown();
    }
    return;
  }
  
  public void shutdown()
  {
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

  /**
   * Sends through the listening socket, waiting while the slot holds a packet. With timeoutSeconds
   * 5, a SocketTimeoutException is thrown once more than 5000 ms have passed, while 0 or less
   * waits with no limit. Returns without sending when the socket is gone.
   */
  public void sendPacket(String host,int port,byte[] data,int timeoutSeconds) throws IOException
  {
    long startTime = System.currentTimeMillis();
    while (true)
    {
      if (listenSocket == null)
      {
        if(Statics.stdout) System.out.println("UdpServer.sendPacket: listenSocket is null");
        return;
      }
      synchronized(values)
      {
        if (values[values.length - 1] != null)
        {
          if ((timeoutSeconds > 0) && ((System.currentTimeMillis() - startTime) > (1000L * timeoutSeconds))) throw new SocketTimeoutException();
          try { values.wait(WAITING_INTERVAL_UDP_SYNC); } catch (InterruptedException ee) {}
        }
        else
        {
          InetAddress addr = InetAddress.getByName(host);
          DatagramPacket packet = new DatagramPacket(data,data.length,addr,port);
          listenSocket.send(packet);
          return;
        }
      }
    }
  }

  /**
   * Takes the packet from the slot and empties it, which lets the receive loop claim the slot
   * again; returns null when the slot is empty.
   */
  public DatagramPacket getPacket()
  {
    DatagramPacket packet;
    synchronized(values)
    {
      packet = (DatagramPacket)values[values.length - 1];
      values[values.length - 1] = null;
    }
    return packet;
  }

}
