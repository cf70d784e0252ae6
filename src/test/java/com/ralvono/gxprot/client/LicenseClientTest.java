/*
 * Runs LicenseClient against a StandInLicenseServer on a free loopback port. @Before starts a
 * server holding licences 1.1 and 5.2 and connects a client of the configured server type; @After
 * closes both. Each test therefore starts with empty user lists, and nothing one test changes
 * reaches another.
 */
package com.ralvono.gxprot.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import licserver.StandInLicenseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LicenseClientTest
{
	private StandInLicenseServer standIn;
	private ServerApi client;

	@Before
	public void connect() throws Exception
	{
		// Port 0 lets the system choose a free port, which getPort then passes to the config.
		standIn = new StandInLicenseServer(0, "1.1", "5.2");
		ClientConfig config = new ClientConfig(false);
		config.setServerHost("localhost");
		config.setServerPort(standIn.getPort());
		client = ServerApiFactory.createServerApi(config.getServerType());
		client.connect(config);
	}

	@After
	public void close() throws Exception
	{
		// runLicense goes first, while the server still listens. Closing the ServerSocket only
		// stops new connections; the serving thread ends when the client closes its socket.
		client.runLicense();
		standIn.close();
	}

	@Test
	public void serverVersionAndLicences() throws ClientException
	{
		assertTrue(client instanceof LicenseClient);
		assertFalse(client.getServerVersion().isEmpty());
		LicenseEntry[] licences = client.listLicenses();
		// The server lists its map keys in insertion order, 1.1:5.2, so the entry at index 1 is id
		// 5, count 2.
		assertEquals(2, licences.length);
		assertEquals(5, licences[1].getId());
		assertEquals(2, licences[1].getCount());
	}

	@Test
	public void licenceLifecycle() throws ClientException
	{
		// 32 is the length of the MD5 hex digest the server returns for a licence request: 16
		// bytes at two hex digits each.
		assertEquals(32, client.getLicenseData(1, 1).length());
		// A refusal's message is only the ErrorCode name that follows @ERROR: in the server's
		// reply. 9.9 is not held, so it fails with LICENSE_NOT_FOUND before any command branch is
		// reached.
		assertEquals("INVALID_KEY", assertThrows(ClientException.class, () -> client.addLicenseUser(1, 1, "0123-4567")).getMessage());
		assertEquals("LICENSE_NOT_INSTALLED", assertThrows(ClientException.class, () -> client.getLicenseUser(1, 1, 77)).getMessage());
		assertEquals("LICENSE_NOT_FOUND", assertThrows(ClientException.class, () -> client.getLicenseData(9, 9)).getMessage());
	}

	@Test
	public void licenseInfoIsNotAuthorizedAndCountsNominatedUsers() throws ClientException
	{
		client.installLicenseWithUsers(5, 2, new String[] { "ann", "bob" });
		LicenseInfo info = client.getLicenseInfo(5, 2);
		// The server's data reply always says NOT_AUTHORIZED and carries the size of the user
		// list, so after two names are added the count is 2.
		assertEquals(LicenseInfo.AuthorizationStatus.NOT_AUTHORIZED, info.getAuthorization());
		assertEquals(2, info.getUserCount());
	}

	@Test
	public void nominatedUsers() throws ClientException
	{
		client.removeLicenseUser(1, 1, "ann");
		client.installLicenseWithUsers(1, 1, new String[] { "bob", "carl" });
		// asking twice: the first question leaves the user in place
		assertTrue(client.licenseUserExists(1, 1, "ann"));
		assertTrue(client.licenseUserExists(1, 1, "ann"));
		assertFalse(client.licenseUserExists(1, 1, "dora"));
		// The user list keeps insertion order, and a name that is already present is not added
		// again, so the expected arrays follow the order in which names first reached the server.
		assertArrayEquals(new String[] { "ann", "bob", "carl" }, client.listLicenseUsers(1, 1));

		client.uninstallLicense(1, 1, "bob");
		assertArrayEquals(new String[] { "ann", "carl" }, client.listLicenseUsers(1, 1));
		client.requestLicenseWithUsers(1, 1, new String[] { "ann", "carl" });
		assertArrayEquals(new String[0], client.listLicenseUsers(1, 1));
	}
}
