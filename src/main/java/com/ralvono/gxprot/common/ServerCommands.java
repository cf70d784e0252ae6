/*
 * Fixed command and query names held as compile-time constants, the three GXPROTSRV_ names apart
 * from the CMD_ names. The compiler inlines these values into every class that uses them, so
 * changing one means recompiling those classes too.
 */
package com.ralvono.gxprot.common;

public final class ServerCommands 
{
	public static final String SERVER_VERSION = "GXPROTSRV_VERSION";
	public static final String LICENSES_COUNT = "GXPROTSRV_LICENSES_COUNT";
	public static final String LICENSES_LIST = "GXPROTSRV_LICENSES_LIST";
	
	public static final String CMD_LICENSE_REQUEST = "LICENSE_REQUEST";
	public static final String CMD_LICENSE_INSTALL = "LICENSE_INSTALL";
	public static final String CMD_LICENSE_UNINSTALL = "LICENSE_UNINSTALL";
	public static final String CMD_LICENSE_GET_DATA = "LICENSE_GET_DATA";

	public static final String CMD_LICENSE_USERS_ADD = "LICENSE_USERS_ADD";
	public static final String CMD_LICENSE_USERS_LIST = "LICENSE_USERS_LIST";
	public static final String CMD_LICENSE_USERS_REMOVE = "LICENSE_USERS_REMOVE";
	public static final String CMD_LICENSE_USERS_EXIST = "LICENSE_USERS_EXIST";

	public static final String CMD_LICENSE_RUN = "LICENSE_RUN";
	public static final String CMD_SET_TOKEN = "SET_TOKEN";
}
