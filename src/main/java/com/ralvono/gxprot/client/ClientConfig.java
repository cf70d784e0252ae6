/*
 * Holds the client's connection and credential settings in one Properties object and decides at
 * construction where they come from. The constructor runs load. That either builds the settings in
 * memory from JNDI environment entries (the embedded case) or resolves a directory and reads
 * protect.properties from it. Typed getters and setters share that Properties object with fixed
 * defaults, and setProperty checks string input before routing it to them. The user id and
 * password are stored encrypted through CipherUtil, and save writes everything back to the
 * resolved file.
 */
package com.ralvono.gxprot.client;

import com.ralvono.gxprot.client.resources.Messages;
import com.ralvono.gxprot.common.CipherUtil;
import com.ralvono.gxprot.common.ServerType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

public class ClientConfig 
{
	// key parts used when encrypting/decrypting the stored user id and password
 	static long keyPart1 = 7317648;
 	static long keyPart2= 3213485;
 	static long keyPart3 = 4705195;
 	static long keyPart4 = 2893275078L;
 	static long keyPart5 = 9237706;
	
	/**
	 * True only when load took its settings from separate JNDI entries; in that case no file path
	 * is set.
	 */
	private boolean embedded;
	/**
	 * Absolute path of protect.properties once a directory is resolved; it stays null in the
	 * embedded case, which makes save refuse to run.
	 */
	private String propertiesPath;
	private Properties properties = new Properties();

	public static final String PROPERTY_PREFIX = "gxprotect.";
	public static final String DIR_PROPERTY = PROPERTY_PREFIX + "dir";
	public static final String DIR_ENV_VAR = "GXPROTECT_DIR";
	public static final String CLIENT_DIR_NAME = "GXProtClient";
	public static final String PROPERTIES_FILE_NAME = "protect.properties";
	public static final String SERVER_TYPE_KEY = "server.type";
	public static final String SERVER_HOST_KEY = "server.host";
	public static final String SERVER_PORT_KEY = "server.port";
	public static final String USER_DOMAIN_KEY = "user.domain";
	public static final String USER_ID_KEY = "user.id";
	public static final String USER_PWD_KEY = "user.pwd";
	
	public ClientConfig(boolean readFromJndi) throws IOException, ClientException
	{
		load(readFromJndi);
	}
	
	public ServerType getServerType()
	{
		// Any stored value other than java, compared ignoring case, yields win: "JAVA" gives java,
		// "foo" gives win, and a missing key gives java.
		if (properties.getProperty(SERVER_TYPE_KEY,ServerType.java.toString()).equalsIgnoreCase(ServerType.java.toString()))
			return ServerType.java;
		else
			return ServerType.win;
	}
	
	public void setServerType(ServerType serverType)
	{
		properties.setProperty(SERVER_TYPE_KEY, serverType.toString());
	}

	public String getServerHost()
	{
		return properties.getProperty(SERVER_HOST_KEY, "localhost");
	}
	
	public void setServerHost(String host)
	{
		properties.setProperty(SERVER_HOST_KEY, host);
	}
	
	public int getServerPort()
	{
		// Defaults to 15531 when unset; a stored value that is not an integer makes parseInt throw
		// NumberFormatException here.
		return Integer.parseInt(properties.getProperty(SERVER_PORT_KEY, Integer.toString(15531)));
	}
	
	public void setServerPort(int port)
	{
		properties.setProperty(SERVER_PORT_KEY, Integer.toString(port));
	}
	
	public String getUserDomain()
	{
		return properties.getProperty(USER_DOMAIN_KEY,"");
	}
	
	public void setUserDomain(String domain)
	{
		properties.setProperty(USER_DOMAIN_KEY, domain);
	}
	
	
	public String getUserId()
	{
		// Decrypted on every read; decrypt also accepts a clear value carrying a "plain " prefix,
		// as found in a hand-edited file.
		return decrypt(properties.getProperty(USER_ID_KEY,""));
	}
	
	public void setUserId(String userId)
	{
		properties.setProperty(USER_ID_KEY, encrypt(userId));
	}
	
	public String getUserPassword()
	{
		return decrypt(properties.getProperty(USER_PWD_KEY,""));
	}
	
	public void setUserPassword(String password)
	{
		properties.setProperty(USER_PWD_KEY, encrypt(password));
	}
	
	public void setProperty(String key, String value) throws IllegalArgumentException 
	{
		// A null or empty value removes the key without checking it, so even an unrecognized key
		// is accepted on this path.
		if (value == null || value.equals(""))
		{
			properties.remove(key);
			return;
		}
		
		if (key.equals(SERVER_HOST_KEY))
		{
			setServerHost(value);
		}
		else if(key.equals(SERVER_PORT_KEY))
		{
			try
			{
				// Non-numeric text such as "80a" is turned into an IllegalArgumentException with a
				// localized message instead of NumberFormatException.
				setServerPort(Integer.parseInt(value));
			}
			catch(NumberFormatException e)
			{
				throw new IllegalArgumentException(String.format(Messages.getMessage("GXProtClientProperties.InvalidPortNumber"), value));
			}
		}
		else if(key.equals(SERVER_TYPE_KEY))
		{
			// Accepted ignoring case and stored through the enum, so "WIN" is saved as win.
			if (value.equalsIgnoreCase(ServerType.win.toString()))
				setServerType(ServerType.win);
			else if (value.equalsIgnoreCase(ServerType.java.toString()))
				setServerType(ServerType.java);
			else
				throw new IllegalArgumentException(String.format(Messages.getMessage("GXProtClientProperties.InvalidServerType"), value, ServerType.java.toString(), ServerType.win.toString()));
		}
		else if(key.equals(USER_DOMAIN_KEY))
			setUserDomain(value);
		else if(key.equals(USER_ID_KEY))
			setUserId(value);
		else if(key.equals(USER_PWD_KEY))
			setUserPassword(value);
		else
			throw new IllegalArgumentException(String.format(Messages.getMessage("GXProtClientProperties.UnrecognizedProperty"), key));
	}
	
	private void load(boolean readFromJndi) throws IOException, ClientException 
	{
		String propertiesDir = null;
		
		if (readFromJndi)
		{
			try 
			{
				// Outside a container that provides java:comp/env this lookup throws, and the
				// Throwable catch below falls through to the file search.
				Context env = (Context) new InitialContext().lookup("java:comp/env");
	
				try 
				{
					propertiesDir = (String) env.lookup(DIR_PROPERTY);
				}
				catch(NameNotFoundException e) 
				{
					// Without a directory entry, settings may come as separate gxprotect.-prefixed
					// entries; a missing host entry throws NameNotFoundException, which the outer
					// catch swallows.
					String host = (String) env.lookup(PROPERTY_PREFIX + SERVER_HOST_KEY);
					if(host!=null) 
					{
						// If any later lookup or setter throws, embedded stays false and the file
						// search below replaces these partly filled properties.
						this.properties = new Properties();
						setServerHost(host);
						setUserDomain((String) env.lookup(PROPERTY_PREFIX + USER_DOMAIN_KEY));
						setUserId((String) env.lookup(PROPERTY_PREFIX + USER_ID_KEY));						
						setUserPassword((String) env.lookup(PROPERTY_PREFIX + USER_PWD_KEY));
						embedded = true;
						// Returning here leaves propertiesPath null, so this configuration can't
						// be saved.
						return;
					}
				}
			} 
			catch (Throwable e) { }
		}
		
		// Search order: JVM system property, GXPROTECT_DIR environment variable, first line of a
		// gxprotect.dir classpath resource, then a GXProtClient folder under the working
		// directory.
		if(propertiesDir==null)
		{
			propertiesDir = System.getProperty(DIR_PROPERTY, null);
			if (propertiesDir==null)
			{
				propertiesDir = readEnvironmentVariable(DIR_ENV_VAR);
				if (propertiesDir==null)
				{
					propertiesDir = readDirFromClasspath();
					if (propertiesDir == null)
					{
						propertiesDir = new File(System.getProperty("user.dir"), CLIENT_DIR_NAME).getAbsolutePath();
					}
				}
			}
		}
		
		if(propertiesDir!=null) 
		{
			File propertiesFile = new File(propertiesDir, PROPERTIES_FILE_NAME);
			propertiesPath = propertiesFile.getAbsolutePath();
			// A missing file is not an error: properties stay empty and every getter returns its
			// default until save creates the file.
			this.properties = new Properties();
			
			if (propertiesFile.exists())
				try (FileInputStream fis = new FileInputStream(propertiesFile))
				{
					this.properties.load(fis);
				}
		}
		else
			throw new ClientException(Messages.getMessage("GXProtClientProperties.InvalidPropertiesPath"));
	}
	
	public void save() throws IOException, ClientException
	{
		if (properties == null || propertiesPath == null)
			throw new ClientException(Messages.getMessage("GXProtClientProperties.InvalidOperation"));
		
		File configFileDir = (new File(propertiesPath)).getParentFile();
		// Creates the directory chain on the first save, such as the default GXProtClient folder.
		if (!configFileDir.exists())
			configFileDir.mkdirs();
		
		try (FileOutputStream fos = new FileOutputStream(propertiesPath))
		{
			properties.store(fos,"");
		}
	}
	
	public String getPropertiesPath()
	{
		return propertiesPath;
	}

	public boolean isEmbedded()
	{
		return embedded;
	}
	
	private static String readEnvironmentVariable(String environmentVariableName)
	{
		String environmentVariableValue = null;
		Properties props = new Properties();
		
		Runtime runtime = Runtime.getRuntime();
		String osName = System.getProperty("os.name");
		osName = osName.toLowerCase();
	
		try 
		{
			Process p;
		    // Variables are read by running the platform's listing command and parsing its output.
		    if (osName.indexOf("windows") > -1)
		    {
		    	p = runtime.exec("cmd.exe /c set");
		    }
		    else
		    {
		    	p = runtime.exec("env");
		    }
	
		    // Output is read to the end before waitFor, so the child never blocks on a full pipe.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	
		    String line;
		    while ((line = reader.readLine()) != null) 
		    {
		    	int eqpos = line.indexOf('=');
		    	// continuation lines of multi-line values carry no name
		    	if (eqpos < 0)
		    		continue;
		    	// Splits at the first '=', so a value holding '=' survives: "A=b=c" maps A to
		    	// "b=c".
		    	props.setProperty(line.substring(0, eqpos), line.substring(eqpos + 1));
		    }
		    reader.close();
		    p.waitFor();
		    p.destroy();
		} 
		catch (Exception e) {
		}
	
		// If the process fails to start or read, props stays empty and null is returned, letting
		// load try the next source.
		return props.getProperty(environmentVariableName, null);	
	}
	
	private static String readDirFromClasspath() 
	{
		String propertiesDir = null;
		
		// Only the first line of the resource is used as the directory; an empty resource gives
		// null.
		InputStream is = ClientConfig.class.getClassLoader().getResourceAsStream("gxprotect.dir");
		if(is!=null) 
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			try
			{
				propertiesDir = r.readLine();
				is.close();
			}
			catch(Throwable t)
			{ }
		}
		return propertiesDir;
	}	

	
	// Encryption/decryption of the stored credential properties
	private String encrypt(String data)
	{
		try
		{
		 	// The five key parts are rendered as uppercase hex and concatenated;
		 	// CipherUtil.encrypt rejects any key that is not 32 characters long.
		 	String sKey = CipherUtil.toHexString(keyPart1) +
 				 		  CipherUtil.toHexString(keyPart2) +
 				 		  CipherUtil.toHexString(keyPart3) +
 				 		  CipherUtil.toHexString(keyPart4) +
 				 		  CipherUtil.toHexString(keyPart5);
		 	return CipherUtil.encrypt(data, sKey);
		}
		catch(Throwable t)
		{
			// Any failure, including a rejected key, stores the value unencrypted.
			return data;
		}
	}
	
	private String decrypt(String sData)
	{
		// A value starting with "plain " is taken as clear text: "plain abc" returns "abc".
		if (sData.startsWith("plain "))
			return sData.substring(6);
		else
		{
			try
			{
		 	String sKey = CipherUtil.toHexString(keyPart1) +
		 					 CipherUtil.toHexString(keyPart2) +
		 					 CipherUtil.toHexString(keyPart3) +
		 					 CipherUtil.toHexString(keyPart4) +
		 					 CipherUtil.toHexString(keyPart5);
		 	return CipherUtil.decrypt(sData, sKey);
			}
			catch(Throwable t)
			{
				// Text that fails to decrypt is returned exactly as stored.
				return sData;
			}
		}
	}
}
