/*
 * Abstract base for a listening server run as a Task. It keeps the task manager that receives
 * workers, the worker class to instantiate, the bind address and the read timeout. It also holds
 * the two flags a subclass sets once its socket attempt ends. isStarted blocks until that attempt
 * has finished and then reports whether it succeeded.
 */
package ralvovan.core.server;

import lib.serv.AsynchroTaskManager;
import lib.serv.Task;

import ralvovan.core.constant.CoreTypes;
import ralvovan.core.constant.ParamNames;

public abstract class Server extends Task implements ParamNames,CoreTypes
{
  protected AsynchroTaskManager transactions;
  protected Class taskClass = null;

  protected String host;
  protected int port;

  protected int timeoutMillis;
  protected long lastReceivedTime;
  /**
   * True while the socket is open; shutdown clears it, which ends the subclasses' receive loops.
   */
  protected boolean started;
  protected boolean createServerSocket;

  protected boolean loop;

  public Server(AsynchroTaskManager transactions,Class taskClass,String host,int port,int timeoutMillis,boolean loop)
  {
    this.transactions = transactions;
    this.taskClass = taskClass;
    this.host = (host == null) ? "" : host;
    this.port = port;
    this.timeoutMillis = timeoutMillis;
    this.loop = loop;
    this.lastReceivedTime = System.currentTimeMillis();
    this.started = false;
    this.createServerSocket = false;
  }

  public boolean isStarted()
  {
    // Polls every 10 ms for up to 60 seconds (a 60000 ms budget, less 10 per pass) until
    // createServerSocket is set; on timeout it returns false without reading started.
    for (long wait = 60 * 1000,sleepTime = 10;!createServerSocket;wait -= sleepTime)
    {
      if (wait <= 0) return false;
      try
      {
        Thread.currentThread().sleep(sleepTime);
      }
      catch (Exception e) {}
    }
    return started;
  }

  public abstract void shutdown();
  public abstract int getLocalPort();
  public abstract boolean isClosed();

  public int getReadTimeout()
  {
    return this.timeoutMillis;
  }

  public void setReadTimeout(int timeoutMillis)
  {
    this.timeoutMillis = timeoutMillis;
  }

  public long getLastReceivedTime()
  {
    return this.lastReceivedTime;
  }

  public void setLastReceivedTime(long lastReceivedTime)
  {
    this.lastReceivedTime = lastReceivedTime;
  }

  public boolean loop()
  {
    return loop;
  }


}
