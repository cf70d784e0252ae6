/*
 * Tests ClientConfig's property checks, its save and load through a properties file in a temporary
 * folder, and its embedded mode, which reads settings from JNDI. The test class is also the JNDI
 * context factory, chosen through the INITIAL_CONTEXT_FACTORY system property and served from the
 * static jndi map. @After clears both system properties and the map, so no test sees another's
 * settings.
 */
package com.ralvono.gxprot.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvono.gxprot.common.ServerType;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The test class is also the JNDI context factory: java:comp/env holds the entries of jndi.
public class ClientConfigTest implements InitialContextFactory
{
	/**
	 * Static because JNDI makes its own instance of the factory class by reflection, so an
	 * instance field of the running test would not be seen.
	 */
	private static final Map<String, String> jndi = new HashMap<String, String>();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearSettings()
	{
		System.clearProperty(ClientConfig.DIR_PROPERTY);
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		jndi.clear();
	}

	private ClientConfig configInFolder() throws Exception
	{
		// Every ClientConfig made after this reads from and saves to the temporary folder, which
		// is how settingsAreSavedAndLoaded gets a second instance that sees the first one's file.
		System.setProperty(ClientConfig.DIR_PROPERTY, folder.getRoot().getPath());
		return new ClientConfig(false);
	}

	@Test
	public void setPropertyRules() throws Exception
	{
		ClientConfig config = configInFolder();
		// Upper-case WIN is accepted as ServerType.win, while linux is refused below.
		config.setProperty(ClientConfig.SERVER_TYPE_KEY, "WIN");
		assertEquals(ServerType.win, config.getServerType());
		config.setProperty(ClientConfig.SERVER_PORT_KEY, "2000");
		config.setProperty(ClientConfig.SERVER_PORT_KEY, "");
		// An empty value does not keep the earlier 2000: the port reads 15531 afterwards.
		assertEquals(15531, config.getServerPort());

		// key, value, and what the bundle's text must name
		String[][] refused = { { ClientConfig.SERVER_PORT_KEY, "port80", "port80" }, { ClientConfig.SERVER_TYPE_KEY, "linux", "linux" },
				{ "server.name", "x", "server.name" } };
		for (String[] property : refused)
		{
			String message = assertThrows(IllegalArgumentException.class, () -> config.setProperty(property[0], property[1])).getMessage();
			// The message must name the rejected value, or the key itself when the key is unknown,
			// and must not start with !.
			assertTrue(message, message.contains(property[2]) && !message.startsWith("!"));
		}
	}

	@Test
	public void settingsAreSavedAndLoaded() throws Exception
	{
		ClientConfig config = configInFolder();
		config.setUserId("alice");
		config.setUserPassword("secret");
		config.save();

		ClientConfig loaded = configInFolder();
		assertEquals("alice", loaded.getUserId());
		assertEquals("secret", loaded.getUserPassword());
		File file = new File(folder.getRoot(), ClientConfig.PROPERTIES_FILE_NAME);
		String stored = new String(Files.readAllBytes(file.toPath()));
		// Neither the user id nor the password may appear as plain text in the saved file.
		assertFalse(stored, stored.contains("alice") || stored.contains("secret"));

		// FileWriter replaces the file with this single line, and a value written after a plain
		// prefix is read back as given: plain xyz loads as xyz.
		FileWriter writer = new FileWriter(file);
		writer.write(ClientConfig.USER_PWD_KEY + "=plain xyz\n");
		writer.close();
		assertEquals("xyz", configInFolder().getUserPassword());
	}

	@Test
	public void settingsEmbeddedInJndi() throws Exception
	{
		jndi.put("gxprotect.server.host", "protsrv");
		jndi.put("gxprotect.user.domain", "DOM");
		jndi.put("gxprotect.user.id", "alice");
		jndi.put("gxprotect.user.pwd", "secret");
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ClientConfigTest.class.getName());

		// true switches to JNDI, where the settings live under java:comp/env with a gxprotect.
		// prefix; save is then refused with ClientException.
		ClientConfig config = new ClientConfig(true);
		assertTrue(config.isEmbedded());
		assertEquals("protsrv", config.getServerHost());
		assertEquals("DOM", config.getUserDomain());
		assertEquals("alice", config.getUserId());
		assertEquals("secret", config.getUserPassword());
		assertThrows(ClientException.class, config::save);
	}

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment)
	{
		// A dynamic proxy stands in for the Context. Every method other than lookup returns null.
		// A lookup of java:comp/env returns the proxy itself, so nested lookups reach the same
		// map. A name not in jndi throws NameNotFoundException, as an absent entry would.
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			if (!method.getName().equals("lookup"))
				return null;
			if (args[0].equals("java:comp/env"))
				return proxy;
			if (!jndi.containsKey(args[0]))
				throw new NameNotFoundException(args[0].toString());
			return jndi.get(args[0]);
		});
	}
}
