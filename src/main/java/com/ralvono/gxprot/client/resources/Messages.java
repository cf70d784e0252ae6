/*
 * Looks up localized client text in the messages bundle, which is loaded once at class
 * initialization; a missing key returns the key wrapped in exclamation marks, such as "!Foo!",
 * instead of throwing.
 */
package com.ralvono.gxprot.client.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages 
{
	private static final String BUNDLE_NAME = "com.ralvono.gxprot.client.resources.messages";
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
		//Nothing to do
	}

	public static String getMessage(String key)
	{
		try
		{
			return bundle.getString(key);
		}
		catch(MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}
}
