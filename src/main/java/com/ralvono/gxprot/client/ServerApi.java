/*
 * Contract for talking to a license server, with every operation reporting failure as
 * ClientException. ServerApiFactory returns an implementation for a ServerType, and connect
 * receives the ClientConfig that holds host, port and credentials. The per-license methods address
 * one license by its licenseType and licenseNumber pair and return raw strings, LicenseEntry
 * arrays or a LicenseInfo.
 */
package com.ralvono.gxprot.client;

public interface ServerApi 
{
	void connect(ClientConfig config) throws ClientException;
	void disconnect() throws ClientException;
	
	void setToken(String host) throws ClientException;
	void requestLicense(String host, int port) throws ClientException;
	void setLicenseUsers(String host, int port, int timeout) throws ClientException;
	void installLicense(String host, int port, int timeout, String domain, String userId, String password) throws ClientException;
	void runLicense() throws ClientException;

	String getServerVersion() throws ClientException;
	/**
	 * Entries can be built only by classes in this package or by subclasses, since LicenseEntry's
	 * constructors are protected.
	 */
	LicenseEntry[] listLicenses() throws ClientException;
	String getLicenseData(int licenseType, int licenseNumber) throws ClientException;
	String addLicenseUser(int licenseType, int licenseNumber, String key) throws ClientException;
	String getLicenseUser(int licenseType, int licenseNumber, int userIndex) throws ClientException;
	String getLicenseStatus(int licenseType, int licenseNumber) throws ClientException;
	LicenseInfo getLicenseInfo(int licenseType, int licenseNumber) throws ClientException;
	String removeLicenseUser(int licenseType, int licenseNumber, String userName) throws ClientException;
	String installLicenseWithUsers(int licenseType, int licenseNumber, String[] users) throws ClientException;
	String uninstallLicense(int licenseType, int licenseNumber, String userName) throws ClientException;
	String requestLicenseWithUsers(int licenseType, int licenseNumber, String[] users) throws ClientException;
	boolean licenseUserExists(int licenseType, int licenseNumber, String userName) throws ClientException;
	String[] listLicenseUsers(int licenseType, int licenseNumber) throws ClientException;
}
