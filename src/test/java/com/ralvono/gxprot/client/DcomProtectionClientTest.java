package com.ralvono.gxprot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvono.gxprot.client.resources.Messages;
import com.ralvono.gxprot.common.ServerType;

import org.junit.Test;

public class DcomProtectionClientTest
{
	private final ServerApi client = ServerApiFactory.createServerApi(ServerType.win);

	@Test
	public void callBeforeConnectingIsRefused() throws ClientException
	{
		assertTrue(client instanceof DcomProtectionClient);
		try
		{
			client.listLicenses();
			fail();
		}
		catch (IllegalStateException e)
		{
			assertEquals(Messages.getMessage("GXProtClient.Exception.ConnectionNeeded"), e.getMessage());
			assertFalse(e.getMessage(), e.getMessage().startsWith("!"));
		}
	}

	@Test
	public void connectionWithNoServerRaisesClientException()
	{
		try
		{
			client.installLicense("127.0.0.1", 15531, 0, "DOM", "user", "pwd");
			fail();
		}
		catch (ClientException e)
		{
			assertEquals("connect", e.getResourceKey());
			for (String part : new String[] { "127.0.0.1", "15531", "DOM", "user" })
				assertTrue(e.getMessage(), e.getMessage().contains(part));
		}
	}
}
