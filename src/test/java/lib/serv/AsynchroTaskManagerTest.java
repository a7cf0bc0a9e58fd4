/*
 * Tests AsynchroTaskManager's admission rules. blocking() makes tasks that wait on a latch, so a
 * test can keep tasks running, and waitIdle polls getNowTasks until it reaches zero. The test
 * checks that a throwing task is still counted off, that add returns false past the task limit and
 * after shutdown, and that with one thread busy an extra task is refused rather than queued.
 */
package lib.serv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class AsynchroTaskManagerTest
{
	static Task blocking(CountDownLatch release)
	{
		return new Task()
		{
			public void execute()
			{
				try
				{
					release.await();
				}
				catch (InterruptedException e) {}
			}
		};
	}

	static void waitIdle(AsynchroTaskManager m) throws InterruptedException
	{
		// Polls at most 2000 times every 10 ms, about 20 s, before the final assertion.
		for (int i = 0; (i < 2000) && (m.getNowTasks() > 0); i++) Thread.sleep(10);
		assertEquals(0, m.getNowTasks());
	}

	@Test
	void limitsFailingTasksAndShutdown() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		// With these arguments two blocking tasks are accepted and a third is refused.
		AsynchroTaskManager m = new AsynchroTaskManager(2, 0, 1);
		// a task that throws is caught and counted off
		assertTrue(m.add(new Task() { public void execute() { throw new IllegalStateException("expected by the test"); } }));
		waitIdle(m);
		assertTrue(m.add(blocking(release)));
		assertTrue(m.add(blocking(release)));
		assertFalse(m.add(blocking(release)), "past maxTasks");
		release.countDown();
		waitIdle(m);
		m.shutdown();
		assertFalse(m.add(blocking(release)), "after shutdown");

		// all maxThreads busy: refused, never queued behind them
		CountDownLatch release2 = new CountDownLatch(1);
		// With these arguments one running task fills the manager, so the second add fails.
		AsynchroTaskManager one = new AsynchroTaskManager(0, 1, 1);
		assertTrue(one.add(blocking(release2)));
		assertFalse(one.add(blocking(release2)));
		release2.countDown();
		waitIdle(one);
		// Once the first task has finished, its slot accepts a new task.
		assertTrue(one.add(blocking(release2)));
		one.shutdown();
	}
}
