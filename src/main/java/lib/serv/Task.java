package lib.serv;

/**
 * A unit of work run by an AsynchroTaskManager on a thread of its own.
 */
public abstract class Task
{
	/**
	 * The arguments given by init; the task reads them, and may store results back into them.
	 */
	protected Object[] values;

	public Task()
	{
	}

	/**
	 * Keeps the given array itself (not a copy), so the caller sees what the task stores in it.
	 */
	public void init(Object[] values)
	{
		this.values = values;
	}

	public abstract void execute();
}
