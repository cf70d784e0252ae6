// Stand-in for the Java licence server, which can't be had here. It speaks LicenseClient's
// protocol and refuses every licence: no key installs, nothing is ever authorized.
// Run: java -cp target/<jar> stubs/licserver/StandInLicenseServer.java <port> [app.number ...]
package licserver;

import com.ralvono.gxprot.common.CipherUtil;
import com.ralvono.gxprot.common.ErrorCode;
import com.ralvono.gxprot.common.Md5Util;
import com.ralvono.gxprot.common.ServerCommands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds only the loopback address and starts one thread per accepted connection. Each thread reads
 * encrypted UTF commands: a set-token command stores the token and sends no reply, and any other
 * command gets an encrypted answer prefixed by the token and "#". The reply method is
 * synchronized, so every connection shares the same per-licence user lists.
 */
public class StandInLicenseServer
{
	private static final String KEY = CipherUtil.toHexString(6299433L) + CipherUtil.toHexString(2135565L)
			+ CipherUtil.toHexString(3591082L) + CipherUtil.toHexString(2889156757L) + CipherUtil.toHexString(8085018L);

	// each licence held, as "app.number", with its nominated users
	private final Map<String, List<String>> licences = new LinkedHashMap<String, List<String>>();
	private final ServerSocket server;

	public StandInLicenseServer(int port, String... held) throws IOException
	{
		for (String licence : held)
			licences.put(licence, new ArrayList<String>());
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();
	}

	public static void main(String[] args) throws IOException
	{
		String[] held = new String[args.length - 1];
		System.arraycopy(args, 1, held, 0, held.length);
		StandInLicenseServer standIn = new StandInLicenseServer(Integer.parseInt(args[0]), held);
		System.out.println("Stand-in licence server on port " + standIn.getPort() + ", refusing every licence");
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	private void accept()
	{
		try
		{
			while (true)
			{
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
		catch (IOException e)
		{
			// closed
		}
	}

	private void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			DataInputStream input = new DataInputStream(s.getInputStream());
			DataOutputStream output = new DataOutputStream(s.getOutputStream());
			String token = "";
			while (true)
			{
				String command = CipherUtil.decrypt(input.readUTF(), KEY);
				if (command.startsWith(ServerCommands.CMD_SET_TOKEN + ":"))
					token = command.substring(ServerCommands.CMD_SET_TOKEN.length() + 1);
				else
					output.writeUTF(CipherUtil.encrypt(token + "#" + reply(command.split(":")), KEY));
			}
		}
		catch (IOException e)
		{
			// the client has closed the connection
		}
	}

	private synchronized String reply(String[] command) throws IOException
	{
		if (command[0].equals(ServerCommands.SERVER_VERSION))
			return "stand-in 1.0";
		if (command[0].equals(ServerCommands.LICENSES_LIST))
			return String.join(":", licences.keySet());

		String licence = command[1] + "." + command[2];
		List<String> users = licences.get(licence);
		if (users == null)
			return "@ERROR:" + ErrorCode.LICENSE_NOT_FOUND;

		switch (command[0])
		{
		case ServerCommands.CMD_LICENSE_REQUEST:
			return Md5Util.md5Hex(licence + InetAddress.getLocalHost().getHostName());
		case ServerCommands.CMD_LICENSE_INSTALL:
			return "@ERROR:" + ErrorCode.INVALID_KEY;
		case ServerCommands.CMD_LICENSE_UNINSTALL:
			return "@ERROR:" + ErrorCode.LICENSE_NOT_INSTALLED;
		case ServerCommands.CMD_LICENSE_GET_DATA:
			Calendar today = Calendar.getInstance();
			return "0:" + users.size() + ":NOT_AUTHORIZED:NONE:NONE:0:0:0:0:" + today.get(Calendar.YEAR) + ":"
					+ today.get(Calendar.MONTH) + ":" + today.get(Calendar.DAY_OF_MONTH) + ":0:0:" + users.size() + ":0:0";
		case ServerCommands.CMD_LICENSE_USERS_ADD:
			if (!users.contains(command[3]))
				users.add(command[3]);
			return "";
		case ServerCommands.CMD_LICENSE_USERS_REMOVE:
			users.remove(command[3]);
			return "";
		case ServerCommands.CMD_LICENSE_USERS_EXIST:
			return users.contains(command[3]) ? "TRUE" : "FALSE";
		case ServerCommands.CMD_LICENSE_USERS_LIST:
			return String.join(":", users);
		default:
			throw new IOException("Unknown command " + command[0]);
		}
	}
}
