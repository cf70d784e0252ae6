/*
 * Maps ServerType.win to DcomProtectionClient and every other type to LicenseClient; a null type
 * throws NullPointerException.
 */
package com.ralvono.gxprot.client;

import com.ralvono.gxprot.common.ServerType;

public class ServerApiFactory 
{

	public static ServerApi createServerApi(ServerType serverType)
	{
		if(serverType.equals(ServerType.win))
		{
			return new DcomProtectionClient();
		}
			
		return new LicenseClient();
	}
}
