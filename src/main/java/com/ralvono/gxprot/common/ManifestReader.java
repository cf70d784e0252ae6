/*
 * Reads the main attributes of META-INF/MANIFEST.MF on first use and caches them statically; a
 * URLClassLoader searches only its own URLs. On failure the stack trace is printed, the cache
 * stays empty so later calls retry, and a "Key <name> not found" text is returned; an absent
 * attribute gives null.
 */
package com.ralvono.gxprot.common;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestReader 
{
	private static Attributes attributes = null;
	
	public static String getManifestAttribute(String attribute)
	{
		if (attributes == null)
		{
			ClassLoader cl = ManifestReader.class.getClassLoader(); 
			
			try
			{
				URL url = (cl instanceof URLClassLoader) ? ((URLClassLoader) cl).findResource("META-INF/MANIFEST.MF") : cl.getResource("META-INF/MANIFEST.MF");
				try (InputStream in = url.openStream())
				{
					Manifest manifest = new Manifest(in); 
				    attributes = manifest.getMainAttributes();		   
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (attributes != null)
			return attributes.getValue(attribute);
		else
			return "Key <" + attribute + "> not found";
	}
}
