/*
 * Read-only triple of id, count and name; the protected constructors limit creation to this
 * package and subclasses, and the two-argument form uses an empty name.
 */
package com.ralvono.gxprot.client;

public class LicenseEntry 
{
	private int id;
	private int count;
	private String name;
	
	protected LicenseEntry(int id, int count)
	{
		this(id,count,"");
	}
	
	protected LicenseEntry(int id, int count, String name)
	{
		this.id = id;
		this.count = count;
		this.name = name;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public int getCount()
	{
		return this.count;
	}
	
	public String getName()
	{
		return this.name;
	}
}
