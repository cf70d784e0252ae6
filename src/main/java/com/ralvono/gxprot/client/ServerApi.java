package com.ralvono.gxprot.client;

public interface ServerApi 
{
	void connect(ClientConfig config) throws ClientException;
	void disconnect() throws ClientException;
	
	void setToken(String token) throws ClientException;
	void requestLicense(String domain, int serverType) throws ClientException;
	void setLicenseUsers(String users, int licenseType, int serverType) throws ClientException;
	void installLicense(String domain, int licenseType, int serverType, String key1, String key2, String key3) throws ClientException;
	void runLicense() throws ClientException;

	String getServerVersion() throws ClientException;
	LicenseEntry[] listLicenses() throws ClientException;
	String getLicenseData(int licenseType, int licenseCount) throws ClientException;
	String addLicenseUser(int licenseType, int licenseCount, String domain) throws ClientException;
	String getLicenseUser(int licenseType, int licenseCount, int userIndex) throws ClientException;
	String getLicenseStatus(int licenseType, int licenseCount) throws ClientException;
	LicenseInfo getLicenseInfo(int licenseType, int licenseCount) throws ClientException;
	String removeLicenseUser(int licenseType, int licenseCount, String domain) throws ClientException;
	String installLicenseWithUsers(int licenseType, int licenseCount, String[] users) throws ClientException;
	String uninstallLicense(int licenseType, int licenseCount, String key) throws ClientException;
	String requestLicenseWithUsers(int licenseType, int licenseCount, String[] users) throws ClientException;
	boolean licenseUserExists(int licenseType, int licenseCount, String domain) throws ClientException;
	String[] listLicenseUsers(int licenseType, int licenseCount) throws ClientException;
}
