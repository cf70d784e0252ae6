/*
 * Error names the server sends after @ERROR:; the client reports them by name.
 */
package com.ralvono.gxprot.common;

public enum ErrorCode 
{
	LICENSE_NOT_FOUND,
	INVALID_KEY,
	LICENSE_NOT_INSTALLED
}
