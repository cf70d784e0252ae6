/*
 * Checks that ServerApiFactory gives a DcomProtectionClient for ServerType.win and tests its two
 * failures without a server. A call made before connecting raises IllegalStateException with the
 * bundle's ConnectionNeeded text. A connection that finds nothing listening raises ClientException
 * under resource key connect, and its message names the host, port, domain and user.
 */
package com.ralvono.gxprot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvono.gxprot.client.resources.Messages;
import com.ralvono.gxprot.common.ServerType;

import org.junit.Test;

public class DcomProtectionClientTest
{
	private final ServerApi client = ServerApiFactory.createServerApi(ServerType.win);

	@Test
	public void callBeforeConnectingIsRefused()
	{
		assertTrue(client instanceof DcomProtectionClient);
		IllegalStateException e = assertThrows(IllegalStateException.class, client::listLicenses);
		assertEquals(Messages.getMessage("GXProtClient.Exception.ConnectionNeeded"), e.getMessage());
		assertFalse(e.getMessage(), e.getMessage().startsWith("!"));
	}

	@Test
	public void connectionWithNoServerRaisesClientException()
	{
		ClientException e = assertThrows(ClientException.class, () -> client.installLicense("127.0.0.1", 15531, 0, "DOM", "user", "pwd"));
		assertEquals("connect", e.getResourceKey());
		for (String part : new String[] { "127.0.0.1", "15531", "DOM", "user" })
			assertTrue(e.getMessage(), e.getMessage().contains(part));
	}
}
