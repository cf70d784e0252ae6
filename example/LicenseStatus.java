// Prints the licences of the configured protection server.
// Run from the project's root after the build: java -cp "target/<jar>:target/lib/*" example/LicenseStatus.java
import com.ralvono.gxprot.client.ClientConfig;
import com.ralvono.gxprot.client.LicenseEntry;
import com.ralvono.gxprot.client.LicenseInfo;
import com.ralvono.gxprot.client.ServerApi;
import com.ralvono.gxprot.client.ServerApiFactory;
import com.ralvono.gxprot.common.ManifestReader;

public class LicenseStatus
{
	public static void main(String[] args) throws Exception
	{
		// Passing false makes the config read its own settings instead of JNDI, which
		// ClientConfigTest reaches by passing true.
		ClientConfig config = new ClientConfig(false);
		System.out.println("Client library " + ManifestReader.getManifestAttribute("Implementation-Version"));

		// The implementation depends on the configured server type, and connect must come before
		// any other call; DcomProtectionClient refuses earlier calls with IllegalStateException.
		ServerApi server = ServerApiFactory.createServerApi(config.getServerType());
		server.connect(config);
		System.out.println("Server " + config.getServerHost() + ":" + config.getServerPort() + ", version " + server.getServerVersion());

		LicenseEntry[] licences = server.listLicenses();
		// A null answer counts as no licences; the empty array lets the loop run zero times, so
		// runLicense is still reached.
		if (licences == null)
		{
			System.out.println("The server holds no licences");
			licences = new LicenseEntry[0];
		}
		for (LicenseEntry licence : licences)
		{
			LicenseInfo info = server.getLicenseInfo(licence.getId(), licence.getCount());
			// %tF prints the expiry as year-month-day, so getExpiryDate must give a date type that
			// Formatter accepts.
			System.out.printf("Licence %d.%d: %s, mode %s, expires %tF, nominated users: %s%n", licence.getId(), licence.getCount(),
					info.getAuthorization(), info.getLicenseMode(), info.getExpiryDate(),
					String.join(", ", server.listLicenseUsers(licence.getId(), licence.getCount())));
		}
		server.runLicense();
	}
}
