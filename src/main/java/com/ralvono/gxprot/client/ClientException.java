/*
 * Checked exception for client operations that can carry a resource key along with its message;
 * the key stays empty for the message-only constructors.
 */
package com.ralvono.gxprot.client;

public final class ClientException extends Exception 
{
	private static final long serialVersionUID = 1L;
	private String resourceKey = "";
	
	public ClientException()
	{
		super();
	}
	
	public ClientException(String message)
	{
		super(message);
	}
	
	public ClientException(String resKey, String message)
	{
		this(resKey, message, null);
	}
	
	public ClientException(String resKey, String message, Throwable cause)
	{
		super(message, cause);
		resourceKey = resKey;
	}
	
	public String getResourceKey()
	{
		return this.resourceKey;
	}
	
}
