package lib.serv;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each added task on a worker thread of its own. Tasks may block on each other (relay pumps,
 * accept loops), so a task is never queued behind busy threads: an idle worker takes it, otherwise
 * a new worker is started, up to maxThreads. Idle workers above minThreads end after a while.
 */
public class AsynchroTaskManager
{
	private static final long IDLE_TIMEOUT = 60 * 1000;

	private int maxTasks;
	private int maxThreads;
	private int minThreads;

	private int nowTasks = 0;
	private int threads = 0;
	private int idleThreads = 0;
	private List waiting = new ArrayList();
	private boolean shutdown = false;

	/**
	 * maxTasks and maxThreads of 0 or less mean no limit; minThreads of 0 or less keeps one.
	 */
	public AsynchroTaskManager(int maxTasks, int maxThreads, int minThreads)
	{
		this.maxTasks = maxTasks;
		this.maxThreads = maxThreads;
		this.minThreads = (minThreads <= 0) ? 1 : minThreads;
	}

	/**
	 * Returns false, and runs nothing, once shut down, when maxTasks tasks are running or when
	 * maxThreads workers are all busy.
	 */
	public synchronized boolean add(Task task)
	{
		if (shutdown || (task == null)) return false;
		if ((maxTasks > 0) && (nowTasks >= maxTasks)) return false;

		// Every waiting task has a worker of its own: an idle one, or one started for it.
		if (idleThreads <= waiting.size())
		{
			if ((maxThreads > 0) && (threads >= maxThreads)) return false;
			Worker worker = new Worker();
			threads++;
			worker.start();
		}
		waiting.add(task);
		nowTasks++;
		notifyAll();
		return true;
	}

	public synchronized int getNowTasks()
	{
		return nowTasks;
	}

	public int getMaxTasks()
	{
		return maxTasks;
	}

	/**
	 * Refuses further tasks and ends the idle workers; running tasks finish on their own.
	 */
	public synchronized void shutdown()
	{
		shutdown = true;
		notifyAll();
	}

	public synchronized String toString()
	{
		return "tasks:" + nowTasks + "/" + maxTasks + " threads:" + threads + "/" + maxThreads + " idle:" + idleThreads;
	}

	private synchronized Task nextTask()
	{
		idleThreads++;
		try
		{
			long until = System.currentTimeMillis() + IDLE_TIMEOUT;
			while (waiting.isEmpty() && !shutdown)
			{
				long rest = until - System.currentTimeMillis();
				if (rest <= 0)
				{
					if (threads > minThreads) break;
					until = System.currentTimeMillis() + IDLE_TIMEOUT;
					rest = IDLE_TIMEOUT;
				}
				try
				{
					wait(rest);
				}
				catch (InterruptedException e) {}
			}
			if (waiting.isEmpty())
			{
				threads--;
				return null;
			}
			return (Task)waiting.remove(0);
		}
		finally
		{
			idleThreads--;
		}
	}

	private synchronized void done()
	{
		nowTasks--;
	}

	private class Worker extends Thread
	{
		Worker()
		{
			setDaemon(true);
		}

		public void run()
		{
			Task task;
			while ((task = nextTask()) != null)
			{
				try
				{
					task.execute();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				finally
				{
					done();
				}
			}
		}
	}
}
