/*
 * Talks to a license server over one TCP socket. A connect-style call opens the socket and its
 * data streams and sends a set-token command carrying a per-instance token. Every later request
 * goes through sendCommand and then readResponse on those same streams. Each request is a command
 * name plus ':'-joined arguments, encrypted with a key built the same way in both directions, and
 * each reply must echo the token before '#'. Replies starting with @ERROR become a ClientException
 * via checkError, and list or record replies are split on ':'. runLicense closes the streams and
 * the socket.
 */
package com.ralvono.gxprot.client;

import com.ralvono.gxprot.common.CipherUtil;
import com.ralvono.gxprot.common.ErrorCode;
import com.ralvono.gxprot.common.ServerCommands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Calendar;

public class LicenseClient implements ServerApi
{
	/**
	 * Socket and its two data streams are null until setLicenseUsers succeeds. A request made
	 * before that fails inside its try block and reaches the caller as a ClientException.
	 */
	private Socket socket;
	private DataOutputStream output;
	private DataInputStream input;
	private long timeMillis = 0;
	/**
	 * Sent with the set-token command and compared with the first '#' field of each reply. Both
	 * token strings come from the same construction-time millisecond value, so they are equal
	 * strings.
	 */
	private String token;
	private String expectedToken;

	public LicenseClient()
	{
		this.socket = null;
		this.output = null;
		this.input = null;
		this.timeMillis = 0;
		this.token = "";
		this.expectedToken = "";

		// The current time in milliseconds, e.g. 12345, becomes both token strings "12345", so
		// each instance normally carries a different token.
		Calendar calendar = Calendar.getInstance();
		this.timeMillis = calendar.getTimeInMillis();
		this.token = Long.toString(this.timeMillis);
		this.expectedToken = Long.toString(this.timeMillis);
	}

	public void connect(ClientConfig config)
			throws ClientException
	{
		String host = config.getServerHost();
		int port = config.getServerPort();

		requestLicense(host, port);
	}

	public void disconnect()
			throws ClientException
	{
		// Does not close the current socket. It opens a new connection to localhost on port 15531
		// through setToken.
		setToken("localhost");
	}

	public void setToken(String host)
			throws ClientException
	{
		// Fixed port 15531, with the 10000 ms timeout added by requestLicense.
		requestLicense(host, 15531);
	}

	public void requestLicense(String host, int port)
			throws ClientException
	{
		// In milliseconds; setLicenseUsers applies it as the socket read timeout.
		int timeOut = 10000;
		setLicenseUsers(host, port, timeOut);
	}

	public void setLicenseUsers(String host, int port, int timeOut)
			throws ClientException
	{
		try
		{
			this.socket = new Socket(host, port);
			this.output = new DataOutputStream(this.socket.getOutputStream());
			this.input = new DataInputStream(this.socket.getInputStream());
			// The timeout is set after the socket has connected, so it limits later readUTF calls,
			// not the connect itself. A read that waits longer throws SocketTimeoutException,
			// which the calling method reports as a ClientException.
			this.socket.setSoTimeout(timeOut);
			// Only the token is sent here and no reply is read. Whether the server accepted it
			// shows only later, when readResponse compares the echoed token.
			sendCommand(ServerCommands.CMD_SET_TOKEN + ":" + this.token);
		}
		catch (Exception e)
		{
			throw new ClientException("connect", e.getLocalizedMessage(), e);
		}
	}

	public void installLicense(String host, int port, int timeOut, String userDomain, String userId, String userPassword)
			throws ClientException
	{
		setLicenseUsers(host, port, timeOut);
	}

	public void runLicense()
			throws ClientException
	{
		try
		{
			// Output is closed first so buffered data is flushed before the socket goes away. Any
			// failure, including null fields when never connected, is reported as a
			// ClientException for "disconnect".
			this.output.close();
			this.input.close();
			this.socket.close();
		}
		catch (Exception e)
		{
			throw new ClientException("disconnect", e.getLocalizedMessage());
		}
	}

	// Replies have the form "<token>#<payload>"; the token must match the one sent on connect.
	private String readResponse()
			throws Exception
	{
		// The five masks are turned into hex strings and joined into the decryption key.
		// sendCommand builds the same key, so both must change together.
		long appMask = 6299433L;
		long traceMask = 2135565L;
		long timeMask = 3591082L;
		long dateStampMask = 2889156757L;
		long timeStampMask = 8085018L;
		String response = "";

		String responseData = CipherUtil.decrypt(this.input.readUTF(),
				CipherUtil.toHexString(appMask) + CipherUtil.toHexString(traceMask) + CipherUtil.toHexString(timeMask)
				+ CipherUtil.toHexString(dateStampMask) + CipherUtil.toHexString(timeStampMask));
		// Example: "12345#1.0" splits into "12345" and "1.0" and returns "1.0". "12345" alone
		// returns an empty string. Text after a second '#' is dropped.
		String[] responseParts = responseData.split("#");
		// A reply whose first field differs from expectedToken throws a plain Exception, which
		// every caller wraps in a ClientException.
		if (responseParts[0].equals(this.expectedToken))
		{
			if (responseParts.length == 1)
				response = "";
			else
				response = responseParts[1];
		}
		else
		{
			throw new Exception();
		}
		return response;
	}

	private void sendCommand(String command)
			throws Exception
	{
		long appMask = 6299433L;
		long traceMask = 2135565L;
		long timeMask = 3591082L;
		long dateStampMask = 2889156757L;
		long timeStampMask = 8085018L;

		// writeUTF length-prefixes the encrypted text, matching the readUTF in readResponse. Text
		// whose encoded form exceeds 65535 bytes makes writeUTF throw.
		this.output.writeUTF(CipherUtil.encrypt(command,
				CipherUtil.toHexString(appMask) + CipherUtil.toHexString(traceMask) + CipherUtil.toHexString(timeMask)
				+ CipherUtil.toHexString(dateStampMask) + CipherUtil.toHexString(timeStampMask)));
	}

	public String getServerVersion()
			throws ClientException
	{
		String serverVersion = "";
		try
		{
			sendCommand(ServerCommands.SERVER_VERSION);
			serverVersion = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("getServerVersion", e.getLocalizedMessage());
		}
		return serverVersion;
	}

	public LicenseEntry[] listLicenses()
			throws ClientException
	{
		LicenseEntry[] licenses = null;
		try
		{
			sendCommand(ServerCommands.LICENSES_LIST);
			String validLicenseList = readResponse();
			// An empty reply leaves licenses null, so callers get null rather than an empty array
			// when nothing is listed.
			if (!validLicenseList.equals(""))
			{
				// Entries are separated by ':' and each holds appId.licenseId. For example,
				// "3.1:5.2" yields entries (3,1) and (5,2). One malformed entry throws and fails
				// the whole call.
				String[] licenseStrings = validLicenseList.split(":");
				licenses = new LicenseEntry[licenseStrings.length];
				for (int i = 0; i < licenseStrings.length; i++)
				{
					String[] licenseParts = licenseStrings[i].split("[.]");
					int appId = Integer.parseInt(licenseParts[0]);
					int licenseId = Integer.parseInt(licenseParts[1]);
					licenses[i] = new LicenseEntry(appId, licenseId);
				}
			}
		}
		catch (Exception e)
		{
			throw new ClientException("getLicensesList", e.getLocalizedMessage(), e);
		}
		return licenses;
	}

	public String getLicenseData(int appId, int nroLic)
			throws ClientException
	{
		// Arguments are joined with ':' after the command, e.g. appId 3 and nroLic 1 send
		// "<command>:3:1".
		String APP_ID_LIC_ID = Integer.toString(appId) + ':' + Integer.toString(nroLic);
		String LicenseData = "";
		try
		{
			sendCommand(ServerCommands.CMD_LICENSE_REQUEST + ":" + APP_ID_LIC_ID);
			LicenseData = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("requestLicense", e.getLocalizedMessage(), e);
		}
		// checkError runs outside the try block. A server error reply therefore reaches the caller
		// as its own ClientException carrying the error code text.
		checkError("requestLicense", LicenseData);
		return LicenseData;
	}

	public String addLicenseUser(int appId, int nroLic, String key)
			throws ClientException
	{
		String Data = Integer.toString(appId) + ':' + Integer.toString(nroLic) + ':' + key;
		String Result = "";
		try
		{
			sendCommand(ServerCommands.CMD_LICENSE_INSTALL + ":" + Data);
			Result = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("installLicense", e.getLocalizedMessage());
		}
		checkError("installLicense", Result);
		return Result;
	}

	public String getLicenseUser(int appId, int nroLic, int userNumber)
			throws ClientException
	{
		String Data = Integer.toString(appId) + ':' + Integer.toString(nroLic) + ':' +
				Integer.toString(userNumber);
		String Result = "";
		try
		{
			sendCommand(ServerCommands.CMD_LICENSE_UNINSTALL + ":" + Data);
			Result = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("uinstallLicense", e.getLocalizedMessage());
		}
		checkError("uinstallLicense", Result);
		return Result;
	}

	public LicenseInfo getLicenseInfo(int appId, int nroLic)
			throws ClientException
	{
		String APP_ID_LIC_ID = Integer.toString(appId) + ':' + Integer.toString(nroLic);
		String dataReply = "";
		try
		{
			sendCommand(ServerCommands.CMD_LICENSE_GET_DATA + ":" + APP_ID_LIC_ID);
			dataReply = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("getLicenseData", e.getLocalizedMessage());
		}
		checkError("getLicenseData", dataReply);
		return parseLicenseData(dataReply);
	}

	public String removeLicenseUser(int appId, int nroLic, String UserName)
			throws ClientException
	{
		String Data = Integer.toString(appId) + ':' + Integer.toString(nroLic) + ':' + UserName;
		String Reply = "";
		try
		{
			// Sends CMD_LICENSE_USERS_ADD with appId, nroLic and the user name, and reports errors
			// under "addNominatedUser".
			sendCommand(ServerCommands.CMD_LICENSE_USERS_ADD + ":" + Data);
			Reply = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("addNominatedUser", e.getLocalizedMessage());
		}
		checkError("addNominatedUser", Reply);
		return Reply;
	}

	public String uninstallLicense(int appId, int nroLic, String userName)
			throws ClientException
	{
		String Data = Integer.toString(appId) + ':' + Integer.toString(nroLic) + ':' + userName;
		String Reply = "";
		try
		{
			// Sends CMD_LICENSE_USERS_REMOVE with appId, nroLic and the user name, and reports
			// errors under "removeNominatedUser".
			sendCommand(ServerCommands.CMD_LICENSE_USERS_REMOVE + ":" + Data);
			Reply = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("removeNominatedUser", e.getLocalizedMessage());
		}
		checkError("removeNominatedUser", Reply);
		return Reply;
	}

	public boolean licenseUserExists(int appId, int nroLic, String userName)
			throws ClientException
	{
		String Data = Integer.toString(appId) + ':' + Integer.toString(nroLic) + ':' + userName;

		String Reply = "";
		try
		{
			sendCommand(ServerCommands.CMD_LICENSE_USERS_EXIST + ":" + Data);
			Reply = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("isNominatedUser", e.getLocalizedMessage());
		}
		checkError("isNominatedUser", Reply);
		// Only the exact reply "TRUE" counts as true. Any other non-error reply, including an
		// empty one, returns false.
		return Reply.equals("TRUE");
	}

	public String installLicenseWithUsers(int AppId, int LicId, String[] users)
			throws ClientException
	{
		String Reply = "";
		// Sends one request per user in array order and returns only the last reply. The first
		// failing user throws and stops the loop, leaving earlier users already processed. An
		// empty array returns an empty string without contacting the server.
		for (int i = 0; i < users.length; i++)
			Reply = removeLicenseUser(AppId, LicId, users[i]);
		return Reply;
	}

	public String requestLicenseWithUsers(int AppId, int LicId, String[] users)
			throws ClientException
	{
		String Reply = "";
		// Same loop as installLicenseWithUsers, calling uninstallLicense for each user.
		for (int i = 0; i < users.length; i++)
			Reply = uninstallLicense(AppId, LicId, users[i]);
		return Reply;
	}

	public String getLicenseStatus(int AppId, int LicId)
			throws ClientException
	{
		return null;
	}

	public String[] listLicenseUsers(int appId, int licNumber)
			throws ClientException
	{
		String Data = Integer.toString(appId) + ':' + Integer.toString(licNumber);

		String Reply = "";
		try
		{
			sendCommand(ServerCommands.CMD_LICENSE_USERS_LIST + ":" + Data);
			Reply = readResponse();
		}
		catch (Exception e)
		{
			throw new ClientException("listNominatedUsers", e.getLocalizedMessage());
		}
		checkError("listNominatedUsers", Reply);
		// An empty reply gives an empty array here, unlike listLicenses, which returns null.
		if (Reply.equals(""))
			return new String[0];
		return Reply.split(":");
	}

	private void checkError(String operationName, String Reply)
			throws ClientException
	{
		// Only replies starting with "@ERROR" are checked. For example, "@ERROR:X" looks up
		// constant X in ErrorCode. A name missing from ErrorCode makes valueOf throw
		// IllegalArgumentException, and "@ERROR" with no ':' field passes through unchanged.
		if ((Reply != null) && (Reply.indexOf("@ERROR") == 0))
		{
			String[] replyTokens = Reply.split(":");
			if (replyTokens.length > 1)
			{
				ErrorCode errorMessage = ErrorCode.valueOf(replyTokens[1]);
				throw new ClientException(operationName, errorMessage.toString());
			}
		}
	}

	private LicenseInfo parseLicenseData(String data)
	{
		LicenseInfo licenseInfo = new LicenseInfo();

		String[] tokens = data.split(":");
		// Any reply without exactly 17 fields returns a LicenseInfo on which no setter was called.
		// String.split drops trailing empty fields, so empty values at the end also lower the
		// count.
		if (tokens.length == 17)
		{
			for (int i = 0; i < tokens.length; i++)
			{
				switch (i)
				{
				case 0:
					// A non-numeric field throws NumberFormatException. getLicenseInfo calls this
					// parser outside its try block, so that exception reaches the caller
					// unchecked.
					licenseInfo.setLicenseCount(Integer.parseInt(tokens[i]));
					break;
				case 1:
					licenseInfo.setUserCount(Integer.parseInt(tokens[i]));
					break;
				case 2:
					// Unrecognised status text leaves the authorization unset rather than failing;
					// the mode and edition fields below behave the same way.
					if (tokens[i].equals("AUTHORIZED"))
					{
						licenseInfo.setAuthorization(LicenseInfo.AuthorizationStatus.AUTHORIZED);
					}
					else if (tokens[i].equals("NOT_AUTHORIZED"))
					{
						licenseInfo.setAuthorization(LicenseInfo.AuthorizationStatus.NOT_AUTHORIZED);
					}
					else if (tokens[i].equals("RUNS_RUNOUT"))
					{
						licenseInfo.setAuthorization(LicenseInfo.AuthorizationStatus.RUNS_RUNOUT);
					}
					else if (tokens[i].equals("TIME_RUNOUT"))
					{
						licenseInfo.setAuthorization(LicenseInfo.AuthorizationStatus.TIME_RUNOUT);
					}
					else if (tokens[i].equals("SUSPENDED_DATE_BACK"))
					{
						licenseInfo.setAuthorization(LicenseInfo.AuthorizationStatus.SUSPENDED_DATE_BACK);
					}
					break;
				case 3:
					if (tokens[i].equals("NONE"))
					{
						licenseInfo.setLicenseMode(LicenseInfo.LicenseMode.NONE);
					}
					else if (tokens[i].equals("CORPORATIVE"))
					{
						licenseInfo.setLicenseMode(LicenseInfo.LicenseMode.CORPORATIVE);
					}
					else if (tokens[i].equals("NOMINATED"))
					{
						licenseInfo.setLicenseMode(LicenseInfo.LicenseMode.NOMINATED);
					}
					break;
				case 4:
					if (tokens[i].equals("NONE"))
					{
						licenseInfo.setEdition(LicenseInfo.EditionType.NONE);
					}
					else if (tokens[i].equals("FULL"))
					{
						licenseInfo.setEdition(LicenseInfo.EditionType.FULL);
					}
					else if (tokens[i].equals("LIMITED"))
					{
						licenseInfo.setEdition(LicenseInfo.EditionType.LIMITED);
					}
					break;
				case 5:
					licenseInfo.setDaysLeft(Integer.parseInt(tokens[i]));
					break;
				case 6:
					licenseInfo.setRunCount(Integer.parseInt(tokens[i]));
					break;
				case 7:
					licenseInfo.setRunsLimit(Integer.parseInt(tokens[i]));
					break;
				case 8:
					licenseInfo.setGracePeriodDays(Integer.parseInt(tokens[i]));
					break;
				case 9:
					// Tokens 9, 10 and 11 hold year, month and day of the expiry date.
					Calendar cal = Calendar.getInstance();
					// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is
					// zero-based, and the token value is stored as given. Indices 10 and 11 have
					// no case of their own because this branch reads them. The time of day stays
					// at the moment getInstance was called.
					cal.set(1, Integer.parseInt(tokens[i]));
					cal.set(2, Integer.parseInt(tokens[(i + 1)]));
					cal.set(5, Integer.parseInt(tokens[(i + 2)]));
					licenseInfo.setExpiryDate(cal);
					break;
				case 12:
					licenseInfo.setDaysRemaining(Integer.parseInt(tokens[i]));
					break;
				case 13:
					licenseInfo.setMaxUsers(Integer.parseInt(tokens[i]));
					break;
				case 14:
					licenseInfo.setUsersInUse(Integer.parseInt(tokens[i]));
					break;
				case 15:
					licenseInfo.setMaxDays(Integer.parseInt(tokens[i]));
					break;
				case 16:
					// Last of the 17 fields, so no break is needed before the switch ends.
					licenseInfo.setAllowedDays(Integer.parseInt(tokens[i]));
				}
			}
		}
		return licenseInfo;
	}
}
