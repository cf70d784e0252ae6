/*
 * Talks to a Windows protection server over DCOM through j-Interop, offering license queries,
 * site-code and key installation, and nominated-user management behind the ServerApi methods. A
 * connect path must run first. installLicense is reached directly or through connect,
 * setLicenseUsers, requestLicense, setToken or disconnect, and it stores the session and remote
 * instance in two fields that every other call reads. Most calls check that instance through
 * ensureConnected. Each remote call builds a JICallBuilder with typed in and out values and an
 * operation number, queries one of three interfaces from the stored instance, and unpacks the
 * returned array by position. Library failures are wrapped in ClientException with an operation
 * label, and runLicense releases the instance and destroys the session.
 */
package com.ralvono.gxprot.client;

import com.ralvono.gxprot.client.resources.Messages;

import java.io.IOException;
import java.util.Calendar;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICallBuilder;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIFlags;
import org.jinterop.dcom.core.JIPointer;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIStruct;
import org.jinterop.dcom.core.JIUnsignedByte;
import org.jinterop.dcom.core.JIUnsignedFactory;
import org.jinterop.dcom.core.JIUnsignedInteger;
import org.jinterop.dcom.core.JIUnsignedShort;
import org.jinterop.dcom.impls.JIObjectFactory;

/**
 * Connection state lives in two mutable fields with no synchronization, so one instance carries
 * one connection at a time and a new connect overwrites the previous one.
 */
public class DcomProtectionClient implements ServerApi {
    /**
     * Session created by installLicense and destroyed by runLicense after the remote instance is
     * released.
     */
    private JISession session;
    /**
     * Remote instance created on the session. Every remote call queries an interface from it, and
     * ensureConnected treats null as not connected.
     */
    private IJIComObject serverObject;
    private static final String progId = "ProtSrvService.CommRun.1";
    /**
     * Class identifier passed to JIComServer when installLicense creates the remote instance.
     */
    private static final String clsid = "385A8F93-07BD-11D3-9174-0000E80E2356";

    public DcomProtectionClient() {
        // A static, library-wide setting turned on here, before any session exists, so it applies
        // to the sessions installLicense creates later.
        JISystem.setAutoRegisteration(true);
        try {
            // Turning off the built-in handler and removing every handler from j-Interop's logger
            // keeps library logging out of this client's output. IOException and SecurityException
            // from these steps are only printed, so construction carries on.
            JISystem.setInBuiltLogHandler(false);
            Logger logger = JISystem.getLogger();
            Handler[] handlers = logger.getHandlers();
            for (Handler h : handlers) {
                logger.removeHandler(h);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnect() throws ClientException {
        // Goes through setToken, requestLicense and setLicenseUsers to installLicense. That opens
        // a session without credentials on localhost, with port 15531 and timeout 0, and replaces
        // the stored session and instance.
        setToken("localhost");
    }

    @Override
    public void connect(ClientConfig props) throws ClientException {
        // A null config is rejected with IllegalArgumentException before any remote work.
        // Otherwise its host, port and credentials go to installLicense with timeout 0.
        if (props != null) {
            installLicense(props.getServerHost(), props.getServerPort(), 0, props.getUserDomain(), props.getUserId(), props.getUserPassword());
            return;
        }
        throw new IllegalArgumentException("'props' argument cannot be null");
    }

    @Override
    public void setToken(String serverHost) throws ClientException {
        // Fixes the port at 15531 and continues the chain toward installLicense.
        requestLicense(serverHost, 15531);
    }

    @Override
    public void requestLicense(String serverHost, int serverPort) throws ClientException {
        // Timeout 0 and null credentials send installLicense down its path without credentials.
        setLicenseUsers(serverHost, serverPort, 0);
    }

    @Override
    public void setLicenseUsers(String serverHost, int serverPort, int timeout) throws ClientException {
        installLicense(serverHost, serverPort, timeout, null, null, null);
    }

    @Override
    public void installLicense(String serverHost, int serverPort, int timeout, String userDomain, String userId, String userPassword) throws ClientException {
        try {
            // Credentials are used unless both domain and user id are null or blank. For example,
            // domain "" with user id "bob" still builds a credentialed session with the blank
            // domain and the given password.
            if (userDomain == null || userDomain.trim().equals("")) {
                if (userId == null || userId.trim().equals("")) {
                    // createSession with no arguments starts a session without credentials.
                    this.session = JISession.createSession();
                    // The instance is created on the session just stored, so once this returns,
                    // session and serverObject belong to the same connection.
                    this.serverObject = new JIComServer(JIClsid.valueOf(clsid), serverHost, this.session).createInstance();
                    return;
                }
            }
            // The session is assigned before createInstance runs. If instance creation fails, the
            // field holds the new session while serverObject keeps whatever it held before.
            this.session = JISession.createSession(userDomain, userId, userPassword);
            this.serverObject = new JIComServer(JIClsid.valueOf(clsid), serverHost, this.session).createInstance();
        } catch (Throwable t) {
            StringBuilder strB = new StringBuilder();
            strB.append("could not connect to remote protection server, tried to establish connection with the following data: \n");
            strB.append("\tServer host: " + serverHost + "\n");
            strB.append("\tServer port: " + serverPort + "\n");
            strB.append("\tUser domain: " + userDomain + "\n");
            strB.append("\tUser id: " + userId + "\n");
            throw new ClientException("connect", strB.toString(), t);
        }
    }

    @Override
    public void runLicense() throws ClientException {
        try {
            // Releases the remote instance before destroying the session it was created on. A
            // JIException from either step becomes a ClientException tagged "disconnect".
            this.serverObject.release();
            JISession.destroySession(this.session);
        } catch (JIException e) {
            throw new ClientException("disconnect", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Fetches license data for a level and sub-level in one remote call and maps the returned
     * status code to an authorization status. It then copies the expiry date, day counts, mode,
     * user figures and edition out of the two returned structs. Nominated licenses cost a second
     * call for the user count.
     */
    @Override
    public LicenseInfo getLicenseInfo(int level, int subLevel) throws ClientException {
        ensureConnected();
        JIStruct jiRes = null;
        JIStruct jiInfo = null;
        int runLicenseCode = 0;
        try {
            // Out-parameter templates must match the server's layout member by member. The
            // expiration struct is day (byte), month (byte) and year (unsigned short).
            JIStruct expiration = new JIStruct();
            expiration.addMember(JIUnsignedByte.class);
            expiration.addMember(JIUnsignedByte.class);
            expiration.addMember(JIUnsignedShort.class);
            // The expiration struct followed by two unsigned shorts, read later as days remaining
            // and maximum days.
            JIStruct jiResOut = new JIStruct();
            jiResOut.addMember(expiration);
            jiResOut.addMember(JIUnsignedShort.class);
            jiResOut.addMember(JIUnsignedShort.class);
            // Run details: a mode byte, two unsigned shorts read as grace period days and users in
            // use, and an edition byte.
            JIStruct jiRun = new JIStruct();
            jiRun.addMember(JIUnsignedByte.class);
            jiRun.addMember(JIUnsignedShort.class);
            jiRun.addMember(JIUnsignedShort.class);
            jiRun.addMember(JIUnsignedByte.class);
            // An unsigned short read as days left, followed by the run details struct.
            JIStruct jiInfoOut = new JIStruct();
            jiInfoOut.addMember(JIUnsignedShort.class);
            jiInfoOut.addMember(jiRun);
            // Values are marshalled in the order added: two in values, then the two structs and an
            // int. These come back as results[0], results[1] and results[2] in that order.
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) level), 256), 0);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) subLevel), 256), 0);
            caller.addOutParamAsObject(jiResOut, 0);
            caller.addOutParamAsObject(jiInfoOut, 0);
            caller.addOutParamAsType(Integer.class, 0);
            // Operation 11 on the license interface. The interface is queried afresh from
            // serverObject for this call, as in every other method here.
            caller.setOpnum(11);
            IJIComObject licenseObject = JIObjectFactory.narrowObject(this.serverObject.queryInterface(LicenseInterface.licenseClsid));
            Object[] results = licenseObject.call(caller);
            jiRes = (JIStruct) results[0];
            jiInfo = (JIStruct) results[1];
            runLicenseCode = ((Integer) results[2]).intValue();
        } catch (Exception e) {
            throw new ClientException("getLicenseData", e.getLocalizedMessage(), e);
        }
        LicenseInfo result = new LicenseInfo();
        // Codes map to statuses one by one, except 12, which throws with a localized message. A
        // code not listed leaves the authorization unset on the result; for example, code 43 gives
        // DAYS_OUT_OF_RANGE.
        if (runLicenseCode == 0) {
            result.setAuthorization(LicenseInfo.AuthorizationStatus.AUTHORIZED);
        } else if (runLicenseCode == 12) {
            throw new ClientException("getLicenseData", Messages.getMessage("GXProtDcom.Error.ReadingData"));
        } else if (runLicenseCode == 9) {
            result.setAuthorization(LicenseInfo.AuthorizationStatus.UNINSTALLED);
        } else if (runLicenseCode == 43) {
            result.setAuthorization(LicenseInfo.AuthorizationStatus.DAYS_OUT_OF_RANGE);
        } else if (runLicenseCode == 7) {
            result.setAuthorization(LicenseInfo.AuthorizationStatus.SUSPENDED_DATE_BACK);
        } else if (runLicenseCode == 10) {
            result.setAuthorization(LicenseInfo.AuthorizationStatus.TIME_RUNOUT);
        } else if (runLicenseCode == 11) {
            result.setAuthorization(LicenseInfo.AuthorizationStatus.RUNS_RUNOUT);
        } else if (runLicenseCode == 10) {
            result.setAuthorization(LicenseInfo.AuthorizationStatus.TIME_RUNOUT);
        } else if (runLicenseCode == 8) {
            result.setAuthorization(LicenseInfo.AuthorizationStatus.NOT_AUTHORIZED);
        }
        // The detail fields are filled only when both out structs came back non-null; otherwise
        // the result carries just the authorization.
        if (jiRes != null && jiInfo != null) {
            JIStruct expiry = (JIStruct) jiRes.getMember(0);
            // Starts from the current moment and overwrites only day, month and year, so the
            // time-of-day fields keep the current clock values. Fields 5, 2 and 1 are
            // Calendar.DAY_OF_MONTH, MONTH and YEAR.
            Calendar cal = Calendar.getInstance();
            cal.set(5, ((JIUnsignedByte) expiry.getMember(0)).getValue().intValue());
            // Calendar months count from zero, hence the minus one. A month byte of 3 becomes 2,
            // which Calendar reads as March.
            cal.set(2, ((JIUnsignedByte) expiry.getMember(1)).getValue().intValue() - 1);
            cal.set(1, ((JIUnsignedShort) expiry.getMember(2)).getValue().intValue());
            result.setExpiryDate(cal);
            result.setDaysRemaining(((JIUnsignedShort) jiRes.getMember(1)).getValue().intValue());
            result.setMaxDays(((JIUnsignedShort) jiRes.getMember(2)).getValue().intValue());
            result.setDaysLeft(((JIUnsignedShort) jiInfo.getMember(0)).getValue().shortValue());
            JIStruct jiRun = (JIStruct) jiInfo.getMember(1);
            // Mode 128 selects NOMINATED. Any value other than -1 and 128 selects CORPORATIVE.
            int mode = ((JIUnsignedByte) jiRun.getMember(0)).getValue().intValue();
            if (mode == -1) {
                result.setLicenseMode(LicenseInfo.LicenseMode.NONE);
            } else if (mode == 128) {
                result.setLicenseMode(LicenseInfo.LicenseMode.NOMINATED);
            } else {
                result.setLicenseMode(LicenseInfo.LicenseMode.CORPORATIVE);
            }
            // The extra round trip to the nomination interface happens only for nominated
            // licenses. For other modes the user count is never set here.
            if (result.getLicenseMode() == LicenseInfo.LicenseMode.NOMINATED) {
                // getUserCount does no connection check of its own and relies on the one at the
                // top of this method.
                result.setUserCount(getUserCount(level, subLevel));
            }
            result.setGracePeriodDays(((JIUnsignedShort) jiRun.getMember(1)).getValue().shortValue());
            result.setUsersInUse(((JIUnsignedShort) jiRun.getMember(2)).getValue().shortValue());
            LicenseInfo.EditionType editionTypeEnum = LicenseInfo.EditionType.NONE;
            // Edition bytes 1, 2 and 3 map to FULL, DEMO and BETA. Any other value leaves NONE.
            int editionType = ((JIUnsignedByte) jiRun.getMember(3)).getValue().intValue();
            if (editionType == 1) {
                editionTypeEnum = LicenseInfo.EditionType.FULL;
            } else if (editionType == 2) {
                editionTypeEnum = LicenseInfo.EditionType.DEMO;
            } else if (editionType == 3) {
                editionTypeEnum = LicenseInfo.EditionType.BETA;
            }
            result.setEdition(editionTypeEnum);
        }
        return result;
    }

    /**
     * Returns the BSTR that operation 1 of the license interface produces for the level and
     * sub-level. Failures are tagged "getProductName".
     */
    @Override
    public String getLicenseStatus(int level, int subLevel) throws ClientException {
        ensureConnected();
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) level), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) subLevel), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addOutParamAsObject(new JIString(JIFlags.FLAG_REPRESENTATION_STRING_BSTR), JIFlags.FLAG_NULL);
            caller.setOpnum(1);
            JIString res = (JIString) JIObjectFactory.narrowObject(this.serverObject.queryInterface(LicenseInterface.licenseClsid)).call(caller)[0];
            return res.getString();
        } catch (JIException e) {
            throw new ClientException("getProductName", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Operation 0 on the license interface returns a count and a pointer to a conformant array of
     * structs holding two bytes and a string. Each struct becomes a LicenseEntry of product code,
     * sub code and serial number.
     */
    @Override
    public LicenseEntry[] listLicenses() throws ClientException {
        ensureConnected();
        try {
            JIStruct jiLicense = new JIStruct();
            jiLicense.addMember(JIUnsignedByte.class);
            jiLicense.addMember(JIUnsignedByte.class);
            jiLicense.addMember(new JIString(JIFlags.FLAG_REPRESENTATION_STRING_BSTR));
            JICallBuilder caller = new JICallBuilder(true);
            caller.addOutParamAsType(JIUnsignedInteger.class, JIFlags.FLAG_NULL);
            // The template struct with a null bound and the conformant flag set lets the library
            // size the array from the reply instead of from a fixed length.
            caller.addOutParamAsObject(new JIPointer(new JIArray(jiLicense, null, 1, true)), JIFlags.FLAG_NULL);
            caller.setOpnum(0);
            IJIComObject licenseObject = JIObjectFactory.narrowObject(this.serverObject.queryInterface(LicenseInterface.licenseClsid));
            Object[] results = licenseObject.call(caller);
            int count = ((JIUnsignedInteger) results[0]).getValue().intValue();
            JIArray array = (JIArray) ((JIPointer) results[1]).getReferent();
            JIStruct[] list = (JIStruct[]) array.getArrayInstance();
            // The result is sized by the returned count, and the loop reads that many entries of
            // the returned array. A count of 0 gives an empty array.
            LicenseEntry[] result = new LicenseEntry[count];
            for (int i = 0; i < count; i++) {
                int productCode = ((JIUnsignedByte) list[i].getMember(0)).getValue().intValue();
                int subCode = ((JIUnsignedByte) list[i].getMember(1)).getValue().intValue();
                String serialNumber = ((JIString) list[i].getMember(2)).getString();
                result[i] = new LicenseEntry(productCode, subCode, serialNumber);
            }
            return result;
        } catch (JIException e) {
            throw new ClientException("getLicensesList", e.getLocalizedMessage(), e);
        }
    }

    /**
     * A single BSTR out value under operation 8 of the license interface, with no in values.
     */
    @Override
    public String getServerVersion() throws ClientException {
        ensureConnected();
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addOutParamAsObject(new JIString(JIFlags.FLAG_REPRESENTATION_STRING_BSTR), JIFlags.FLAG_NULL);
            caller.setOpnum(8);
            JIString res = (JIString) JIObjectFactory.narrowObject(this.serverObject.queryInterface(LicenseInterface.licenseClsid)).call(caller)[0];
            return res.getString();
        } catch (JIException e) {
            throw new ClientException("getServerVersion", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reads the current site code first, then sends it with the key to operation 3 of the site
     * interface. A nonzero result is turned into the server's own text through getErrorText and
     * thrown. Zero returns the server's text for code 0.
     */
    @Override
    public String addLicenseUser(int level, int subLevel, String key) throws ClientException {
        // fetchSiteCode performs the connection check, so this method does not repeat it.
        String oldSiteId = fetchSiteCode(level, subLevel);
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsString(oldSiteId, JIFlags.FLAG_REPRESENTATION_STRING_BSTR);
            caller.addInParamAsString(key, JIFlags.FLAG_REPRESENTATION_STRING_BSTR);
            caller.addOutParamAsType(Integer.class, JIFlags.FLAG_NULL);
            caller.setOpnum(3);
            IJIComObject siteObject = JIObjectFactory.narrowObject(this.serverObject.queryInterface(SiteInterface.siteClsid));
            Object[] results = siteObject.call(caller);
            int ikeyResult = ((Integer) results[0]).intValue();
            if (ikeyResult != 0) {
                throw new ClientException("installLicense", getErrorText(ikeyResult));
            }
            return getErrorText(ikeyResult);
        } catch (JIException e) {
            throw new ClientException("installLicense", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Existence is inferred from whether operation 3 on the nomination interface succeeds. A
     * normal return means true; a JIException with code 1 or RESULT_FAILURE means false; any other
     * error is rethrown tagged "isNominatedUser".
     */
    @Override
    public boolean licenseUserExists(int level, int subLevel, String userName) throws ClientException {
        ensureConnected();
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) level), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) subLevel), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsString(userName, JIFlags.FLAG_REPRESENTATION_STRING_BSTR);
            caller.addInParamAsInt(1, JIFlags.FLAG_NULL);
            caller.setOpnum(3);
            JIObjectFactory.narrowObject(this.serverObject.queryInterface(NominationInterface.nominationClsid)).call(caller);
            return true;
        } catch (JIException e) {
            if (e.getErrorCode() == 1) {
                return false;
            }
            if (e.getErrorCode() == ResultCodes.RESULT_FAILURE) {
                return false;
            }
            throw new ClientException("isNominatedUser", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Operation 1 on the nomination interface returns a signed int count and a pointer to a
     * conformant BSTR array. The first count strings are copied into a plain String array.
     */
    @Override
    public String[] listLicenseUsers(int level, int subLevel) throws ClientException {
        ensureConnected();
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) level), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) subLevel), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addOutParamAsType(Integer.class, JIFlags.FLAG_NULL);
            caller.addOutParamAsObject(new JIPointer(new JIArray(new JIString(JIFlags.FLAG_REPRESENTATION_STRING_BSTR), null, 1, true)), JIFlags.FLAG_NULL);
            caller.setOpnum(1);
            IJIComObject nominationObject = JIObjectFactory.narrowObject(this.serverObject.queryInterface(NominationInterface.nominationClsid));
            Object[] results = nominationObject.call(caller);
            int count = ((Integer) results[0]).intValue();
            JIArray array = (JIArray) ((JIPointer) results[1]).getReferent();
            JIString[] jiStrs = (JIString[]) array.getArrayInstance();
            String[] ret = new String[count];
            for (int i = 0; i < count; i++) {
                ret[i] = jiStrs[i].getString();
            }
            return ret;
        } catch (JIException e) {
            throw new ClientException("listNominatedUsers", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Hands the single name to installLicenseWithUsers, which merges it into the current list and
     * writes the list back.
     */
    @Override
    public String removeLicenseUser(int level, int subLevel, String userName) throws ClientException {
        return installLicenseWithUsers(level, subLevel, new String[]{userName});
    }

    /**
     * Read, merge, write: the current list is fetched, merged with userArray in a case-insensitive
     * sorted set, and the whole set is sent through setUsers.
     */
    @Override
    public String installLicenseWithUsers(int level, int subLevel, String[] userArray) throws ClientException {
        ensureConnected();
        String[] currentUsers = listLicenseUsers(level, subLevel);
        // Case-insensitive ordering makes names that differ only in case count as one, and
        // TreeSet.add keeps the first spelling. For example, current ["Ana"] plus ["ana", "Bob"]
        // yields ["Ana", "Bob"].
        TreeSet<String> users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < currentUsers.length; i++) {
            users.add(currentUsers[i]);
        }
        for (int i = 0; i < userArray.length; i++) {
            users.add(userArray[i]);
        }
        // setUsers is called even when nothing new was added, so every call costs a list read and
        // a write.
        return setUsers(level, subLevel, users.toArray(new String[0]));
    }

    /**
     * Hands the single name to requestLicenseWithUsers, which removes it from the current list.
     */
    @Override
    public String uninstallLicense(int level, int subLevel, String userName) throws ClientException {
        return requestLicenseWithUsers(level, subLevel, new String[]{userName});
    }

    @Override
    public String requestLicenseWithUsers(int level, int subLevel, String[] userArray) throws ClientException {
        ensureConnected();
        String[] currentUsers = listLicenseUsers(level, subLevel);
        TreeSet<String> users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < currentUsers.length; i++) {
            users.add(currentUsers[i]);
        }
        boolean changed = false;
        for (int i = 0; i < userArray.length; i++) {
            // remove is evaluated first so every name is removed even after changed becomes true.
            // Written as changed || remove, short-circuiting would skip the later removals.
            changed = users.remove(userArray[i]) || changed;
        }
        // Only a real removal triggers a write. Current ["Ana", "Bob"] minus ["BOB", "Zed"]
        // removes Bob case-insensitively and sends ["Ana"]. Minus ["Zed"] alone returns "" with no
        // further remote call.
        if (changed) {
            return setUsers(level, subLevel, users.toArray(new String[0]));
        }
        return "";
    }

    @Override
    public String getLicenseData(int level, int subLevel) throws ClientException {
        // Returns the site code through fetchSiteCode, which does the connection check.
        return fetchSiteCode(level, subLevel);
    }

    /**
     * Operation 8 on the site interface takes the level, sub-level and int userId. results[0] is a
     * status int and results[1] the string. A nonzero status is replaced by the server's error
     * text and thrown.
     */
    @Override
    public String getLicenseUser(int level, int subLevel, int userId) throws ClientException {
        ensureConnected();
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) level), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) subLevel), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsInt(userId, JIFlags.FLAG_NULL);
            caller.addOutParamAsType(Integer.class, JIFlags.FLAG_NULL);
            caller.addOutParamAsObject(new JIString(JIFlags.FLAG_REPRESENTATION_STRING_BSTR), JIFlags.FLAG_NULL);
            caller.setOpnum(8);
            IJIComObject siteObject = JIObjectFactory.narrowObject(this.serverObject.queryInterface(SiteInterface.siteClsid));
            Object[] results = siteObject.call(caller);
            int ikeyResult = ((Integer) results[0]).intValue();
            if (ikeyResult != 0) {
                throw new ClientException("uinstallLicense", getErrorText(ikeyResult));
            }
            JIString user = (JIString) results[1];
            return user.getString();
        } catch (JIException e) {
            throw new ClientException("uinstallLicense", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Sends a full user list for a level and sub-level under operation 0 of the nomination
     * interface and returns "" on success. Both callers in this class pass the complete merged or
     * reduced set, not just the changed names.
     */
    private String setUsers(int level, int subLevel, String[] users) throws ClientException {
        ensureConnected();
        try {
            JIString[] jiUsers = new JIString[users.length];
            for (int i = 0; i < users.length; i++) {
                jiUsers[i] = new JIString(users[i], JIFlags.FLAG_REPRESENTATION_STRING_BSTR);
            }
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) level), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) subLevel), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            // The count travels separately from the array, so it must equal the array length. Here
            // both come from users.length.
            caller.addInParamAsInt(users.length, JIFlags.FLAG_NULL);
            caller.addInParamAsArray(new JIArray(jiUsers, true), JIFlags.FLAG_NULL);
            caller.setOpnum(0);
            JIObjectFactory.narrowObject(this.serverObject.queryInterface(NominationInterface.nominationClsid)).call(caller);
            return "";
        } catch (JIException e) {
            throw new ClientException("setUsers", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Operation 0 on the site interface, with level and sub-level in and one BSTR out. It serves
     * getLicenseData and addLicenseUser.
     */
    private String fetchSiteCode(int level, int subLevel) throws ClientException {
        ensureConnected();
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) level), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) subLevel), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addOutParamAsObject(new JIString(JIFlags.FLAG_REPRESENTATION_STRING_BSTR), JIFlags.FLAG_NULL);
            caller.setOpnum(0);
            JIString res = (JIString) JIObjectFactory.narrowObject(this.serverObject.queryInterface(SiteInterface.siteClsid)).call(caller)[0];
            return res.getString();
        } catch (JIException e) {
            throw new ClientException("getSiteCode", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Turns a numeric result code into the server's text through operation 7 of the license
     * interface. addLicenseUser and getLicenseUser use it for nonzero codes, and addLicenseUser
     * also uses it for the success code 0.
     */
    private String getErrorText(int ikeyResult) throws ClientException {
        ensureConnected();
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsInt(ikeyResult, JIFlags.FLAG_NULL);
            caller.addOutParamAsObject(new JIString(JIFlags.FLAG_REPRESENTATION_STRING_BSTR), JIFlags.FLAG_NULL);
            caller.setOpnum(7);
            JIString res = (JIString) JIObjectFactory.narrowObject(this.serverObject.queryInterface(LicenseInterface.licenseClsid)).call(caller)[0];
            return res.getString();
        } catch (JIException e) {
            throw new ClientException("getErrorText", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Operation 2 on the license interface returns a count and an array of structs holding a byte
     * and a string. Each of the first count entries is printed to standard output as a run level
     * number and a description.
     */
    private void printRunLevels() throws ClientException {
        ensureConnected();
        try {
            JIStruct jiRunLevel = new JIStruct();
            jiRunLevel.addMember(JIUnsignedByte.class);
            jiRunLevel.addMember(new JIString(JIFlags.FLAG_REPRESENTATION_STRING_BSTR));
            JICallBuilder caller = new JICallBuilder(true);
            caller.addOutParamAsType(JIUnsignedInteger.class, JIFlags.FLAG_NULL);
            caller.addOutParamAsObject(new JIPointer(new JIArray(jiRunLevel, null, 1, true)), JIFlags.FLAG_NULL);
            caller.setOpnum(2);
            IJIComObject licenseObject = JIObjectFactory.narrowObject(this.serverObject.queryInterface(LicenseInterface.licenseClsid));
            Object[] results = licenseObject.call(caller);
            int count = ((JIUnsignedInteger) results[0]).getValue().intValue();
            JIArray array = (JIArray) ((JIPointer) results[1]).getReferent();
            JIStruct[] list = (JIStruct[]) array.getArrayInstance();
            for (int i = 0; i < count; i++) {
                System.out.println("Run Level: " + ((JIUnsignedByte) list[i].getMember(0)).getValue().intValue());
                System.out.println("\tDescription: " + ((JIString) list[i].getMember(1)).getString());
                System.out.println();
            }
        } catch (JIException e) {
            throw new ClientException("printRunLevels();", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Operation 2 on the nomination interface returns a signed int for the level and sub-level.
     * Its only caller, getLicenseInfo, has already checked the connection.
     */
    private int getUserCount(int level, int subLevel) throws ClientException {
        try {
            JICallBuilder caller = new JICallBuilder(true);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) level), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addInParamAsUnsigned(JIUnsignedFactory.getUnsigned(new Short((short) subLevel), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE), JIFlags.FLAG_NULL);
            caller.addOutParamAsType(Integer.class, JIFlags.FLAG_NULL);
            caller.setOpnum(2);
            IJIComObject nominationObject = JIObjectFactory.narrowObject(this.serverObject.queryInterface(NominationInterface.nominationClsid));
            Object[] results = nominationObject.call(caller);
            return ((Integer) results[0]).intValue();
        } catch (JIException e) {
            throw new ClientException("GetUserCount", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Throws IllegalStateException with a localized message when no remote instance exists, so
     * remote calls stop here before any queryInterface on a null field. This unchecked exception
     * is not wrapped in ClientException.
     */
    private void ensureConnected() {
        if (this.serverObject == null) {
            throw new IllegalStateException(Messages.getMessage("GXProtClient.Exception.ConnectionNeeded"));
        }
    }

    /**
     * Apart from RESULT_FAILURE, the methods above compare result codes as literals, not through
     * these constants, so changing another value here does not change their behaviour. RESULT_1_K
     * and RESULT_1_T share the value 1.
     */
    private class ResultCodes {
        /**
         * licenseUserExists compares a JIException's error code with this value and treats a match
         * as the user not existing.
         */
        public static final int RESULT_FAILURE = -2147467259;
        public static final int RESULT_1_K = 1;
        public static final int RESULT_0 = 0;
        public static final int RESULT_1_T = 1;
        public static final int RESULT_2 = 2;
        public static final int RESULT_3 = 3;
        public static final int RESULT_4 = 4;
        public static final int RESULT_5 = 5;
        public static final int RESULT_6 = 6;
        public static final int RESULT_7 = 7;
        public static final int RESULT_8 = 8;
        public static final int RESULT_9 = 9;
        public static final int RESULT_10 = 10;
        public static final int RESULT_11 = 11;
        public static final int RESULT_12 = 12;
        public static final int RESULT_13 = 13;
        public static final int RESULT_14 = 14;
        public static final int RESULT_15 = 15;
        public static final int RESULT_16 = 16;
        public static final int RESULT_17 = 17;
        public static final int RESULT_18 = 18;
        public static final int RESULT_19 = 19;
        public static final int RESULT_20 = 20;
        public static final int RESULT_21 = 21;
        public static final int RESULT_22 = 22;
        public static final int RESULT_23 = 23;
        public static final int RESULT_24 = 24;
        public static final int RESULT_25 = 25;
        public static final int RESULT_26 = 26;
        public static final int RESULT_27 = 27;
        public static final int RESULT_28 = 28;
        public static final int RESULT_29 = 29;
        public static final int RESULT_30 = 30;
        public static final int RESULT_31 = 31;
        public static final int RESULT_32 = 32;
        public static final int RESULT_33 = 33;
        public static final int RESULT_34 = 34;
        public static final int RESULT_36 = 36;
        public static final int RESULT_37 = 37;
        public static final int RESULT_38 = 38;
        public static final int RESULT_39 = 39;
        public static final int RESULT_40 = 40;
        public static final int RESULT_41 = 41;
        public static final int RESULT_42 = 42;
        public static final int RESULT_43 = 43;
    }

    private class SiteInterface {
        /**
         * Identifier passed to queryInterface by addLicenseUser, getLicenseUser and fetchSiteCode.
         */
        public static final String siteClsid = "8FB5B1D3-D47C-4DF2-8218-9A8B4228D1DC";

        /**
         * The values match the operation numbers those methods pass as literals: 0 in
         * fetchSiteCode, 3 in addLicenseUser and 8 in getLicenseUser.
         */
        public class SiteOperation {
            public static final int SITE_0 = 0;
            public static final int SITE_3 = 3;
            public static final int SITE_8 = 8;
        }
    }

    private class NominationInterface {
        /**
         * Identifier queried by licenseUserExists, listLicenseUsers, setUsers and getUserCount.
         */
        public static final String nominationClsid = "6FB36700-6945-435B-B65F-28D760F4A5F8";

        /**
         * The values match the literal operation numbers on that interface: 0 in setUsers, 1 in
         * listLicenseUsers, 2 in getUserCount and 3 in licenseUserExists.
         */
        public class NominationOperation {
            public static final int NOMINATION_0 = 0;
            public static final int NOMINATION_1 = 1;
            public static final int NOMINATION_2 = 2;
            public static final int NOMINATION_3 = 3;
        }
    }

    private class LicenseInterface {
        /**
         * Identifier queried by getLicenseInfo, getLicenseStatus, listLicenses, getServerVersion,
         * getErrorText and printRunLevels.
         */
        public static final String licenseClsid = "638D237D-40EF-475e-8891-6045BDDF105E";

        /**
         * The values match the literal operation numbers on that interface: 0 listLicenses, 1
         * getLicenseStatus, 2 printRunLevels, 7 getErrorText, 8 getServerVersion and 11
         * getLicenseInfo.
         */
        public class LicenseOperation {
            public static final int OP_0 = 0;
            public static final int OP_1 = 1;
            public static final int OP_2 = 2;
            public static final int OP_7 = 7;
            public static final int OP_8 = 8;
            public static final int OP_11 = 11;
        }
    }
}
