package lib.io;

import java.io.IOException;

/**
 * Thrown when data read from a stream exceeds a length limit.
 */
public class ExceedLimitException extends IOException
{
	private static final long serialVersionUID = 1L;

	public ExceedLimitException(String msg)
	{
		super(msg);
	}
}
