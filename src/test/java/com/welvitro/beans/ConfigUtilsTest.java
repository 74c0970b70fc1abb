/*
 * Tests the layered configuration in ConfigUtils by writing property files into the dot-folders of
 * three temporary folders, used as profile, install and current directory, then loading,
 * validating and saving through ConfigUtils and reading the profile file back. setUpFolders must
 * run before any other code touches ConfigUtils. emptyFolders resets all three dot-folders before
 * every test. write, profileText and profileProps are the shared ways into and out of those files.
 * The tests cover merge order and key spelling, single-file loading, validation errors, encrypted
 * passwords, grouping and printing of options, and client state such as the GUID, last review and
 * shutdown ports.
 */
package com.welvitro.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConfigUtils reads its folders once, when the class is first loaded, so every test here shares
 * one temp profile, install and current folder, set up before that first load and emptied before
 * each test.
 */
public class ConfigUtilsTest {
	/**
	 * MAIN is the name written under each folder and read back from PREFERENCE_DIRECTORY. LEGACY
	 * is the older name whose keys the merge test expects to lose to MAIN's where both set a key
	 * in the same folder.
	 */
	private static final String MAIN = "com.welvitro.ccollab.client.txt";
	private static final String LEGACY = "com.welvitro.scm.txt";

	/**
	 * All three are set once in setUpFolders and shared by every test, since the class cannot be
	 * pointed at new folders later.
	 */
	private static File profile;
	private static File install;
	private static File cwd;

	@BeforeClass
	public static void setUpFolders() throws IOException {
		// File.equals compares paths as text, so the root is made canonical to give the comparison
		// with PREFERENCE_DIRECTORY below a single spelling of the path.
		File root = Files.createTempDirectory("config-utils-test").toFile().getCanonicalFile();
		profile = new File(root, "profile");
		install = new File(root, "install");
		cwd = new File(root, "cwd");
		// The tree outlives every single test, so it is removed only when the JVM exits;
		// deleteQuietly swallows any failure there.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(root)));
		// Only user.dir and the install-folder property are saved and put back afterwards; the
		// profile property stays set for the rest of the run.
		String userDir = System.getProperty("user.dir");
		String appDir = System.getProperty("install4j.appDir");
		// All three properties must be in place before the next statement, which is the first
		// touch of ConfigUtils and so fixes its folders.
		System.setProperty(ConfigUtils.SMARTBEAR_PROFILE, profile.getPath());
		System.setProperty("install4j.appDir", install.getPath());
		System.setProperty("user.dir", cwd.getPath());
		try {
			// Loading the class here fixes its folders; fail rather than touch a real profile.
			if (!new File(profile, ".smartbear").equals(ConfigUtils.PREFERENCE_DIRECTORY)) {
				// Stops the whole class before any test can write into a profile folder chosen by
				// an earlier load.
				throw new IllegalStateException("ConfigUtils was loaded earlier with " + ConfigUtils.PREFERENCE_DIRECTORY);
			}
		}
		finally {
			restore("user.dir", userDir);
			restore("install4j.appDir", appDir);
		}
	}

	private static void restore(String key, String value) {
		// A null value means the property was absent before; System.setProperty throws on a null
		// value, so the key is cleared instead.
		if (value == null) {
			System.clearProperty(key);
		}
		else {
			System.setProperty(key, value);
		}
	}

	@Before
	public void emptyFolders() throws IOException {
		// Only the dot-folder inside each folder is removed, which gives every test empty layers;
		// deleteDirectory simply returns when the folder is not there.
		for (File dir : new File[] { profile, install, cwd }) {
			FileUtils.deleteDirectory(new File(dir, ".smartbear"));
		}
	}

	private static void write(File dir, String name, String... lines) throws IOException {
		// writeLines creates the dot-folder when needed; ISO-8859-1 is the encoding
		// Properties.load uses for a byte stream, so the files read back as written.
		FileUtils.writeLines(new File(new File(dir, ".smartbear"), name), "ISO-8859-1", Arrays.asList(lines));
	}

	private static String profileText() throws IOException {
		// Raw text, not parsed properties, so a test can check that no secret appears anywhere in
		// the file.
		return FileUtils.readFileToString(new File(ConfigUtils.PREFERENCE_DIRECTORY, MAIN), StandardCharsets.ISO_8859_1);
	}

	private static Properties profileProps() throws IOException {
		Properties props = new Properties();
		// Loading through Properties unescapes values and shows the keys exactly as saved, for
		// example "clientguid" for "Client/GUID".
		try (FileInputStream in = new FileInputStream(new File(ConfigUtils.PREFERENCE_DIRECTORY, MAIN))) {
			props.load(in);
		}
		return props;
	}

	@Test
	public void loadConfigFilesMergesLayersHigherWins() throws Exception {
		// Keys are spelled with different case, hyphens, slashes and a "config/" prefix to show
		// that all of these name the same option.
		write(install, LEGACY, "config/p4port=legacy-install:1666", "config/cvs-root=:pserver:legacy", "svn-user=legacy");
		write(cwd, LEGACY, "config/P4/Port=legacy-cwd:1666");
		write(install, MAIN, "url=http://install:8080/", "svn-user=install", "git-exe=/install/git", "quiet=yes",
			"tfs-user=install-user");
		write(profile, MAIN, "URL=http://profile:8080/", "Git-Exe=/profile/git");
		write(cwd, MAIN, "url=http://cwd:8080/", "Scm=none");
		// saved without hyphens, it still wins over the install folder's hyphenated key
		ConfigUtils.saveConfig("tfs-user", "alice-tfs");

		// A holds the global options and B the per-system options, both merged from every folder
		// and file.
		Pair<IGlobalOptions, IScmOptions> options = ConfigUtils.loadConfigFiles();
		IGlobalOptions global = options.getA();
		IScmOptions scm = options.getB();

		// Traced through the layers: url comes from the current folder over profile and install;
		// quiet=yes turns into true; Git-Exe from the profile beats install's git-exe; svn-user
		// from install's MAIN beats install's LEGACY; cvs-root exists only in LEGACY; the current
		// folder's legacy port beats install's; tfs-server was never set, so it is null.
		assertEquals(new URL("http://cwd:8080/"), global.getUrl());
		assertTrue(global.isQuiet());
		assertEquals("none", scm.getScm());
		assertEquals(new File("/profile/git"), scm.getGitExe());
		assertEquals("install", scm.getSvnUser());
		assertEquals(":pserver:legacy", scm.getCvsRoot());
		assertEquals("legacy-cwd:1666", scm.getP4Port());
		assertNull(scm.getTfsServer());
		assertEquals("alice-tfs", scm.getTfsUser());
	}

	@Test
	public void loadConfigFileReadsOnlyThatFileAndSkipsBadValues() throws Exception {
		// The profile file is filled so that null or unchanged values below show loadConfigFile
		// ignores every file but the one it is given.
		write(profile, MAIN, "svn-user=profile", "tfs-server=http://tfs:8080/");
		// quiet=maybe is not a boolean and no-such-option is unknown; the test expects both to be
		// skipped without an exception, while the valid keys still load.
		write(cwd, "other.txt", "svn-user=other", "quiet=maybe", "p4-port=1666", "no-such-option=1");

		Pair<IGlobalOptions, IScmOptions> options = ConfigUtils.loadConfigFile(new File(new File(cwd, ".smartbear"), "other.txt"));

		assertEquals("other", options.getB().getSvnUser());
		assertEquals("1666", options.getB().getP4Port());
		assertNull(options.getB().getTfsServer());
		assertFalse(options.getA().isQuiet());
	}

	@Test
	public void validateConfigRefusesBadValuesAndUnknownKeys() throws Exception {
		// The returned property carries the canonical lower-case token, whatever the case of the
		// key given.
		assertEquals("p4-port", ConfigUtils.validateConfig("P4-Port", "host:1666").token);
		try {
			ConfigUtils.validateConfig("quiet", "maybe");
			fail();
		}
		catch (ValidateBean.ValidationException e) {
			// A known key with a value of the wrong type fails with ValidationException, and the
			// message begins with the value and the key.
			assertTrue(e.getMessage(), e.getMessage().startsWith("value 'maybe' is invalid for configuration setting 'quiet'"));
		}
		try {
			ConfigUtils.validateConfig("no-such-option", "1");
			fail();
		}
		catch (IllegalArgumentException e) {
			// An unknown key fails differently, with IllegalArgumentException, so callers can tell
			// a bad key from a bad value.
			assertEquals("key 'no-such-option' is not a global-options key", e.getMessage());
		}
		try {
			ConfigUtils.saveConfig("url", "not a url");
			fail();
		}
		catch (ValidateBean.ValidationException e) {
			// Validation happens before any write, so a refused value leaves no profile file
			// behind.
			assertFalse(new File(ConfigUtils.PREFERENCE_DIRECTORY, MAIN).exists());
		}
		// the folder the first save creates is open to its owner alone
		ConfigUtils.saveConfig("url", "http://server:8080/");
		// getPosixFilePermissions throws UnsupportedOperationException on a file system without
		// POSIX attributes, so this check needs such a system.
		Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(ConfigUtils.PREFERENCE_DIRECTORY.toPath());
		assertTrue(permissions.toString(), permissions.contains(PosixFilePermission.OWNER_READ)
			&& !permissions.contains(PosixFilePermission.GROUP_READ) && !permissions.contains(PosixFilePermission.OTHERS_READ));
	}

	@Test
	public void saveConfigStoresPasswordsEncryptedAndKeepsOtherKeys() throws Exception {
		// A plain password already in the file must be replaced, and an unrelated key must survive
		// the saves.
		write(profile, MAIN, "svn-passwd=plain", "Client/GUID=kept");
		// The non-ASCII character checks that the password comes back intact through the encrypted
		// UTF-8 form.
		ConfigUtils.saveConfig("svn-passwd", "s3cr\u00e9t");
		ConfigUtils.saveConfig("password", "server-pw");
		ConfigUtils.saveConfig("svn-user", "bob");

		String text = profileText();
		// Checked on the raw text, so the old plain value and both new secrets must be absent in
		// any form.
		assertFalse(text, text.contains("plain") || text.contains("s3cr") || text.contains("server-pw"));
		Properties stored = profileProps();
		// Stored keys are lower case without hyphens or slashes, and the passwords sit under their
		// own key names rather than their option tokens.
		assertEquals("kept", stored.getProperty("clientguid"));
		assertEquals("bob", stored.getProperty("svnuser"));
		assertNotNull(stored.getProperty("svnpasswdsecureutf8"));
		assertNotNull(stored.getProperty("serverpasskeyutf8"));

		Pair<IGlobalOptions, IScmOptions> options = ConfigUtils.loadConfigFiles();
		// Loading decrypts both values, so callers get back exactly what was saved.
		assertEquals("s3cr\u00e9t", options.getB().getSvnPasswd());
		assertEquals("server-pw", options.getA().getPassword());
	}

	@Test
	public void configPropertiesGroupedAndPrintedWithPasswordsHidden() throws Exception {
		// Options are grouped by system; the test expects the null key to hold general and
		// per-system tokens together.
		SortedMap<IScmSystem, SortedSet<ValidateBeanProperty<? extends ConfigOptions>>> props = ConfigUtils.getConfigProperties();
		Set<String> tokens = new HashSet<String>();
		for (ValidateBeanProperty<? extends ConfigOptions> prop : props.get(null)) {
			tokens.add(prop.token);
		}
		assertTrue(tokens.containsAll(Arrays.asList("url", "password", "scm", "p4", "p4-port", "svn-passwd")));

		ScmOptions options = new ScmOptions();
		options.setSvnUser("bob");
		options.setSvnPasswd("s3cret");
		// toString prints a header line, then one "token = value" line per option with a
		// three-space indent, hiding passwords and showing "(Empty)" for unset values.
		String printed = options.toString();
		assertTrue(printed, printed.startsWith("ScmOptions: {\n"));
		assertTrue(printed, printed.contains("   svn-user = bob\n"));
		assertTrue(printed, printed.contains("   svn-passwd = (password value hidden)\n"));
		assertTrue(printed, printed.contains("   tfs-passwd = (Empty)\n"));
		assertFalse(printed, printed.contains("s3cret"));
	}

	@Test
	public void clientStateIsKeptInTheProfileFile() throws Exception {
		// Preset in the file to show that getLastReview reads it and saveLastReview later
		// overwrites it.
		write(profile, MAIN, "lastreview=12");
		// The GUID is also written to the profile file, where the next line finds it.
		String guid = ConfigUtils.getClientGuid();
		assertEquals(guid, profileProps().getProperty("clientguid"));
		assertEquals(12, ConfigUtils.getLastReview());
		ConfigUtils.saveLastReview(13);
		// An unset number reads as -1; shutdown ports follow the same rule further down.
		assertEquals(-1, ConfigUtils.getLastDefect());
		ConfigUtils.saveLastDefect(7);
		assertEquals(7, ConfigUtils.getLastDefect());

		ConfigUtils.saveLoginTicketId("ticket-1");
		assertEquals("ticket-1", ConfigUtils.getLoginTicketId());
		ConfigUtils.saveProductToken("product-1");
		assertEquals("product-1", ConfigUtils.getProductToken());

		assertEquals(-1, ConfigUtils.getGuiShutdownPort());
		ConfigUtils.saveGuiShutdownPort(4242);
		ConfigUtils.saveTrayNotifierShutdownPort(4343);
		assertEquals(4242, ConfigUtils.getGuiShutdownPort());
		assertEquals(4343, ConfigUtils.getTrayNotifierShutdownPort());

		// With nothing saved, the single-file arguments fall back to the DIFFMERGE default
		// constant.
		assertEquals(ConfigUtils.DIFFMERGE_EXTERNAL_DIFF_SINGLE_FILE_COMMAND_ARGUMENTS, ConfigUtils.getExternalDiffSingleFileCommandArgs());
		ConfigUtils.saveExternalDiffSingleFileCommand(new File("/opt/diff/one"));
		// Arguments containing a newline and quotes must round-trip unchanged.
		ConfigUtils.saveExternalDiffSingleFileCommandArgs("-a\n\"${before.local.path}\"");
		ConfigUtils.saveExternalDiffMultipleFilesCommand(new File("/opt/diff/many"));
		ConfigUtils.saveExternalDiffMultipleFilesCommandArgs("-b");
		assertEquals(new File("/opt/diff/one").getPath(), ConfigUtils.getExternalDiffSingleFileCommand());
		assertEquals("-a\n\"${before.local.path}\"", ConfigUtils.getExternalDiffSingleFileCommandArgs());
		assertEquals(new File("/opt/diff/many").getPath(), ConfigUtils.getExternalDiffMultipleFilesCommand());
		assertEquals("-b", ConfigUtils.getExternalDiffMultipleFilesCommandArgs());

		Properties stored = profileProps();
		assertEquals(guid, stored.getProperty("clientguid"));
		// Numbers are stored as decimal text, and the product token is stored under the key
		// "product".
		assertEquals("13", stored.getProperty("lastreview"));
		assertEquals("7", stored.getProperty("lastdefect"));
		assertEquals("product-1", stored.getProperty("product"));

		// A ticket written by another process is picked up once the file's time changes.
		stored.setProperty("loginticketid", "ticket-2");
		File file = new File(ConfigUtils.PREFERENCE_DIRECTORY, MAIN);
		long before = file.lastModified();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Properties.store rewrites the whole file, like a save from another process would.
			stored.store(out, null);
		}
		// The time is moved five seconds past its old value so the change is seen even where file
		// times are coarse; setLastModified returns false when it fails.
		assertTrue(file.setLastModified(before + 5000));
		assertEquals("ticket-2", ConfigUtils.getLoginTicketId());
	}
}
