/*
 * Decides at startup whether the installed license still covers the application release. It reads
 * a release date from the manifest of the jar named by the first argument, loads the newest
 * license document stored as a PostgreSQL large object, and compares that license's warranty-to
 * date with the release date. When the local warranty ends before the release, a remote service is
 * asked for an extended warranty date. The process exits with EXIT_ERROR_CODE only when neither
 * date reaches the release date. Any missing or unreadable input makes main return normally
 * instead, as does a license whose variant tag is start.
 */
package cz.talretro;

import cz.talretro.util.DataTransmitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

public class Checker {

	static final Logger LOG = Logger.getLogger(Checker.class.getName());

	private static final String MANIFEST_APP_RELEASE_ATTR = "AppReleaseDate";

	/**
	 * Only the failed warranty comparison in main ends with this status; every other outcome
	 * leaves main normally.
	 */
	public static final int EXIT_ERROR_CODE = 31;

	public static void main(String[] args) {
		Checker checker = new Checker();

		Calendar releaseDate = checker.readAppReleaseDate(args);
		if (releaseDate == null) return;

		byte[] license = checker.readLicense();
		if (license == null) return;

		String strLicense = new String(license, StandardCharsets.UTF_8);
		if ("start".equals(checker.readLicenseTag(strLicense, "variant"))) return;

		Calendar warrantyTo = checker.readWarrantyTo(strLicense);
		if (warrantyTo == null) return;

		// Calendar.before is strict, so a warranty that ends on the release day itself passes
		// without the remote lookup.
		if (warrantyTo.before(releaseDate)) {
			Calendar extendedWarrantyTo = checker.readExtendedWarrantyTo(strLicense);
			// An extended date that cannot be obtained comes back as null and fails the same way
			// as one that also ends before the release.
			if (extendedWarrantyTo == null || extendedWarrantyTo.before(releaseDate)) {
				System.exit(EXIT_ERROR_CODE);
			}
		}
	}
	
	private Calendar readAppReleaseDate(String[] args) {
		// The path must end in .jar, so a missing argument or any other file is rejected before
		// anything is opened.
		if (args.length == 0 || !args[0].endsWith(".jar")) {
			LOG.severe("Chybi cesta k connector.jar");
			return null;
		}
		try (JarFile flexibeeJar = new JarFile(args[0])) {
			Manifest manifest = flexibeeJar.getManifest();
			Attributes attrs = manifest.getMainAttributes();
			// Attribute names are compared by exact, case-sensitive text. If the attribute is
			// absent the loop ends and null is returned, which makes main return without a check.
			for (Object key : attrs.keySet()) {
				Attributes.Name name = (Attributes.Name) key;
				if (MANIFEST_APP_RELEASE_ATTR.equals(name.toString())) {
					return parseDate(attrs.getValue(name));
				}
			}
		} catch (ParseException exc) {
			LOG.severe("Chyba pri ziskavani ".concat(MANIFEST_APP_RELEASE_ATTR).concat(" ").concat(exc.getLocalizedMessage()));
		} catch (IOException exc) {
			LOG.severe("Chyba pri cteni souboru ".concat(args[0]).concat(" ").concat(exc.getLocalizedMessage()));
		}
		return null;
	}

	private byte[] readLicense() {
		ConnectionInfo cInfo = readConnectionInfo();
		if (cInfo == null) return null;

		String url = "jdbc:postgresql://" + cInfo.host + ":" + cInfo.port + "/centralServer";
		Connection connection = null;
		try {
			Driver driver = (Driver) Class.forName("org.postgresql.Driver").newInstance();
			DriverManager.registerDriver(driver);
			connection = DriverManager.getConnection(url, cInfo.user, cInfo.password);

			// PostgreSQL large objects can only be read inside a transaction, so auto-commit is
			// turned off before the object is opened.
			connection.setAutoCommit(false);
			// The row with the highest idcslicense is taken as the current license, and its
			// license column holds the large object's OID.
			String sql = "select license from cslicense l where l.idcslicense = (select max(idcslicense) from cslicense)";
			PreparedStatement pstm = connection.prepareStatement(sql);

			LargeObjectManager loManager = ((PGConnection) connection).getLargeObjectAPI();

			ResultSet rs = pstm.executeQuery();
			if (rs != null && rs.next()) {
				long oid = rs.getLong("license");
				LargeObject lo = loManager.open(oid, LargeObjectManager.READ);
				// The whole object is read in one call into a buffer sized from lo.size().
				byte[] buff = new byte[lo.size()];
				lo.read(buff, 0, buff.length);
				return buff;
			}
			pstm.close();
			return null;
		} catch (Exception exc) {
			// Any failure here, including driver loading or a bad OID, is logged only at info
			// level and yields null, which skips the check.
			LOG.info("Nepodařilo se načíst licenci z databáze: ".concat(exc.getLocalizedMessage()));
			return null;
		} finally {
			try {
				if (connection != null) connection.close();
			} catch (SQLException exc) {
				LOG.severe(exc.getLocalizedMessage());
			}
		}
	}

	private ConnectionInfo readConnectionInfo() {
		// An unrecognised operating system throws IllegalStateException; readLicense calls this
		// outside its try, so the exception leaves main.
		String os = System.getProperty("os.name");
		String flexibeeServerFile;
		if (os.contains("Linux")) {
			flexibeeServerFile = "/etc/flexibee/flexibee-server.xml";
			// When this cloud configuration file exists, no connection info is returned and the
			// license check is skipped.
			if (new File("/etc/flexibee/cloud-config.xml").exists()) return null;
		} else if (os.contains("Windows")) {
			String serverConf = File.separator + "TalreTro" + File.separator + "flexibee-server.xml";
			String commonFilesX86 = System.getenv("CommonProgramFiles(x86)");
			// The x86 common files variable is preferred when it is set, otherwise
			// CommonProgramFiles is used.
			flexibeeServerFile = (commonFilesX86 != null) ?
					commonFilesX86 + serverConf : System.getenv("CommonProgramFiles") + serverConf;
		} else if (os.contains("Mac")) {
			flexibeeServerFile = "/Library/Application Support/FlexiBee/Data/flexibee-server.xml";
		} else throw new IllegalStateException("Unknown system");

		try {
			if (!new File(flexibeeServerFile).exists()) return null;

			Properties prop = new Properties();
			// The file must use the Java properties XML format and provide the host, port, user
			// and password keys.
			prop.loadFromXML(new FileInputStream(flexibeeServerFile));
			return new ConnectionInfo(
					prop.getProperty("host"),
					Integer.parseInt(prop.getProperty("port")),
					prop.getProperty("user"),
					prop.getProperty("password")
				);
		} catch (IOException exc) {
			LOG.severe(exc.getLocalizedMessage());
			throw new IllegalStateException("Chybny soubor " + flexibeeServerFile);
		}
	}

	private static class ConnectionInfo {
		String host;
		int port;
		String user;
		String password;

		ConnectionInfo(String host, int port, String user, String password) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
		}
	}

	private Calendar readWarrantyTo(String license) {
		String warrantyToStr = readLicenseTag(license, "warranty-to");
		if (warrantyToStr != null) {
			try {
				return parseDate(warrantyToStr);
			} catch (ParseException exc) {
				LOG.severe("Chyba parsovani warrantyTo z licence ".concat(exc.getLocalizedMessage()));
				return null;
			}
		}
		return null;
	}

	private String readLicenseId(String license) {
		return readLicenseTag(license, "id");
	}

	private String readLicenseTag(String license, String tag) {
		final String startTag = "<" + tag +">";
		int startIndex = license.indexOf(startTag);
		int endIndex = license.indexOf("</" + tag + ">");
		// Each tag is searched from the start of the text, so only its first occurrence counts:
		// for example, <id>42</id> yields 42.
		if (startIndex != -1 && endIndex != -1) {
			return license.substring(startIndex + startTag.length(), endIndex);
		}
		return null;
	}

	/**
	 * (NE)OVERI platnost zaruky na HTTP pozadavek.
	 */
	private Calendar readExtendedWarrantyTo(String license) {
		String licenseId = readLicenseId(license);
		String url = "https://support.vendor.example/remote/warranty/" + licenseId + "/";

		try (DataTransmitter trans = new DataTransmitter(url)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(trans.getResponse(), StandardCharsets.UTF_8));
			// Only the first line of the response is parsed as the date.
			return parseDate(br.readLine());
		} catch (Exception exc) {
			LOG.severe("Chyba při ověřování platnosti záruky: ".concat(exc.getLocalizedMessage()));
			return null;
		}
	}

	// Parses a yyyy-MM-dd date; null input gives null.
	private Calendar parseDate(String dateStr) throws ParseException {
		if (dateStr == null) return null;

		// SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls over
		// into the next year instead of failing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = sdf.parse(dateStr);
		// The resulting calendar uses the default time zone and locale.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
}
