/*
 * Mutable holder for the license status values that ServerApi.getLicenseInfo returns. Three nested
 * enums give the authorization state, the license mode and the edition, and every field has a
 * plain getter and setter with no validation or cross-field checks.
 */
package com.ralvono.gxprot.client;

import java.util.Calendar;

public class LicenseInfo 
{
	/**
	 * The constants carry no data; an instance starts at NOT_AUTHORIZED until setAuthorization
	 * changes it.
	 */
	public static enum AuthorizationStatus
	{
		AUTHORIZED,
		NOT_AUTHORIZED,
		TIME_RUNOUT,
		RUNS_RUNOUT,
		SUSPENDED_DATE_BACK,
		UNINSTALLED,
		DAYS_OUT_OF_RANGE
	}
	
	public static enum LicenseMode
	{
		CORPORATIVE,
		NOMINATED,
		NONE
	}
	
	public static enum EditionType
	{
		LIMITED,
		FULL,
		BETA,
		DEMO,
		NONE
	}
	
	/**
	 * Defaults for a fresh instance: NOT_AUTHORIZED, mode and edition NONE, every count zero and a
	 * null expiry date.
	 */
	private int licenseCount = 0;
	private int userCount = 0;
	private AuthorizationStatus authorization = AuthorizationStatus.NOT_AUTHORIZED;
	private LicenseMode licenseMode = LicenseMode.NONE;
	private EditionType edition = EditionType.NONE;
	private int daysLeft = 0;
	private int runCount = 0;
	private int runsLimit = 0;
	private Calendar expiryDate = null;
	private int gracePeriodDays = 0;
	private int daysRemaining = 0;
	private int maxUsers = 0;
	private int usersInUse = 0;
	private int maxDays = 0 ;
	private int allowedDays = 0;
	
	public int getLicenseCount()
	{
		return licenseCount;
	}
	
	public int getUserCount()
	{
		return userCount;
	}
	
	public AuthorizationStatus getAuthorization()
	{
		 return authorization;
	}
	
	public LicenseMode getLicenseMode()
	{
		return licenseMode;
	}
	
	public EditionType getEdition()
	{
		return edition;
	}
	
	public int getDaysLeft()
	{
		return daysLeft;
	}
	
	public int getRunCount()
	{
		return runCount;
	}
	
	public int getRunsLimit()
	{
		return runsLimit;
	}
	
	/**
	 * Returns the stored Calendar itself, so changing it also changes this object's expiry date;
	 * null until set.
	 */
	public Calendar getExpiryDate()
	{
		return expiryDate;
	}
	
	public int getGracePeriodDays()
	{
		return gracePeriodDays;
	}
	
	public int getDaysRemaining()
	{
		return daysRemaining;
	}
	
	public int getMaxUsers()
	{
		return maxUsers;
	}
	
	public int getUsersInUse()
	{
		return usersInUse;
	}
	
	public int getMaxDays()
	{
		return maxDays;
	}
	
	public int getAllowedDays()
	{
		return allowedDays;
	}
	
	/**
	 * Setters store values as given; negative numbers and null enums are accepted.
	 */
	public void setLicenseCount(int value)
	{
		licenseCount = value;
	}
	
	public void setUserCount(int value)
	{
		userCount = value;
	}
	
	public void setAuthorization(AuthorizationStatus value)
	{
		authorization = value;
	}
	
	public void setLicenseMode(LicenseMode value)
	{
		licenseMode = value;
	}
	
	public void setEdition(EditionType value)
	{
		edition = value;
	}
	
	public void setDaysLeft(int value)
	{
		daysLeft = value;
	}
	
	public void setRunCount(int value)
	{
		runCount = value;
	}
	
	public void setRunsLimit(int value)
	{
		runsLimit = value;
	}
	
	public void setExpiryDate(Calendar value)
	{
		expiryDate = value;
	}
	
	public void setGracePeriodDays(int value)
	{
		gracePeriodDays = value;
	}
	
	public void setDaysRemaining(int value)
	{
		daysRemaining = value;
	}
	
	public void setMaxUsers(int value)
	{
		maxUsers = value;
	}
	
	public void setUsersInUse(int value)
	{
		usersInUse = value;
	}
	
	public void setMaxDays(int value)
	{
		maxDays = value;
	}
	
	public void setAllowedDays(int value)
	{
		allowedDays = value;
	}
	
}
