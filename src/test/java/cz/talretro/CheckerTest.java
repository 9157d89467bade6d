/*
 * Tests the license checker end to end against a real database and a real process. Before each
 * test, a fresh temp jar is built whose manifest carries a release date. Each test then stores
 * license XML rows and runs Checker with that jar path, asserting on the exit status and sometimes
 * on the text printed. The captured output serves as the failure message. Database host, port and
 * credentials are read from the server XML properties file. Rows are never deleted, so each test
 * depends on its own latest insert being the license that counts.
 */
package cz.talretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs Checker.main in a child JVM against the database and config installed by stubs/start-central-server.
class CheckerTest {

	static final String SERVER_FILE = "/etc/flexibee/flexibee-server.xml";

	@TempDir
	File dir;

	String connectorJar;

	String output;

	@BeforeEach
	void writeConnectorJar() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Warranty dates in the tests are placed relative to this day: on it passes, one day
		// before fails.
		manifest.getMainAttributes().putValue("AppReleaseDate", "2024-06-01");
		connectorJar = new File(dir, "connector.jar").getPath();
		// Closing at once leaves a jar holding only the manifest, with no entries.
		new JarOutputStream(new FileOutputStream(connectorJar), manifest).close();
	}

	void insertLicense(String license) throws Exception {
		Properties prop = new Properties();
		prop.loadFromXML(new FileInputStream(SERVER_FILE));
		String url = "jdbc:postgresql://" + prop.getProperty("host") + ":" + prop.getProperty("port") + "/centralServer";
		try (Connection connection = DriverManager.getConnection(url, prop.getProperty("user"), prop.getProperty("password"));
				PreparedStatement pstm = connection.prepareStatement("insert into cslicense (license) values (lo_from_bytea(0, ?))")) {
			pstm.setBytes(1, license.getBytes(StandardCharsets.UTF_8));
			pstm.executeUpdate();
		}
	}

	int runChecker(String... args) throws Exception {
		// Reusing this JVM's java binary and classpath lets the child find Checker and the JDBC
		// driver.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Checker.class.getName()));
		command.addAll(List.of(args));
		// Merging stderr into stdout and reading it all before waitFor keeps the child from
		// stalling on a full pipe and yields one text for messages.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	@Test
	void newestLicenseDecidesAndWarrantyOnReleaseDayPasses() throws Exception {
		insertLicense("<license><id>1</id><warranty-to>2020-01-01</warranty-to></license>");
		// The older row's 2020 warranty would fail; passing shows only the newer row is checked.
		insertLicense("<license><id>2</id><warranty-to>2024-06-01</warranty-to></license>");
		assertEquals(0, runChecker(connectorJar), output);
	}

	@Test
	void warrantyBeforeReleaseExits31() throws Exception {
		insertLicense("<license><id>3</id><warranty-to>2024-05-31</warranty-to></license>");
		assertEquals(Checker.EXIT_ERROR_CODE, runChecker(connectorJar), output);
	}

	@Test
	void startVariantSkipsWarrantyCheck() throws Exception {
		insertLicense("<license><id>4</id><variant>start</variant><warranty-to>2020-01-01</warranty-to></license>");
		assertEquals(0, runChecker(connectorJar), output);
	}

	@Test
	void missingDataNeverBlocks() throws Exception {
		insertLicense("<license><id>5</id><warranty-to>2020-01-01</warranty-to></license>");
		// Both a missing argument and a path not ending in connector.jar are reported but still
		// exit 0.
		assertEquals(0, runChecker(), output);
		assertTrue(output.contains("Chybi cesta k connector.jar"), output);
		assertEquals(0, runChecker(new File(dir, "connector.zip").getPath()), output);
		assertTrue(output.contains("Chybi cesta k connector.jar"), output);

		// An empty cloud-config.xml beside the server file must not block either; it is removed
		// afterwards because that directory outlives the test.
		File cloudConfig = new File(new File(SERVER_FILE).getParent(), "cloud-config.xml");
		try {
			assertTrue(cloudConfig.createNewFile());
			assertEquals(0, runChecker(connectorJar), output);
		} finally {
			cloudConfig.delete();
		}
	}
}
