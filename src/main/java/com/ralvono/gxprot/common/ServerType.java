/*
 * Server kinds; ClientConfig stores their names and ServerApiFactory picks a client class from
 * them.
 */
package com.ralvono.gxprot.common;

public enum ServerType 
{
	java, // Default
	win
}
