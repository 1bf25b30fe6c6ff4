package com.zalberel.policeradiolib.feed;

/**
 * Unchecked, so it can leave the HTTP response handler and the parser listeners, whose signatures
 * declare no feed errors.
 */
public class FeedException extends RuntimeException
{
	public FeedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
