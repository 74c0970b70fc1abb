/*
 * Checks the CMVC system against a data folder that setUp rebuilds before each test. Each release
 * gets a changes log, per-version file contents and, for rel2, one track record. Each test builds
 * a client configuration from the environment and reads versions, history, tracks and errors back
 * through it. The configured release rel1 holds two versions of src/a.c, while rel2 also holds a
 * third version and src/b.c, so a result shows which release a lookup used.
 */
package com.welvitro.scm.impl.cmvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the File and Track stand-ins in stubs/cmvc; pom.xml sets CMVC_HOME, CMVC_FAMILY,
 * CMVC_RELEASE, CMVC_BECOME and the stand-ins' data folder CMVC_STUB_DATA for the test JVM.
 */
public class CmvcSystemTest
{
	/**
	 * If CMVC_STUB_DATA is unset, getenv returns null and the File constructor throws
	 * NullPointerException, so the whole class fails while loading.
	 */
	private static final File DATA = new File(System.getenv("CMVC_STUB_DATA"));

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final NullProgressMonitor monitor = new NullProgressMonitor();

	@Before
	public void setUp() throws IOException
	{
		// Wiping the folder first is required because checkin appends to each changes log; without
		// it, every test would add another copy of the same rows.
		FileUtils.deleteDirectory(DATA);
		// Both releases start with the same two versions of src/a.c, so rel2's history begins as a
		// copy of rel1's.
		for (String release : new String[]{"rel1", "rel2"})
		{
			checkin(release, "src/a.c", "1.1", "10", "carl", "2024/01/02 10:00:00", "one\n");
			checkin(release, "src/a.c", "1.2", "11", "bob", "2024/01/03 10:00:00", "two\n");
		}
		// Only rel2 gets src/b.c and version 1.3 of src/a.c, both under defect 11; the track test
		// expects to find exactly these.
		checkin("rel2", "src/b.c", "1.1", "11", "bob", "2024/01/03 10:05:00", "new\n");
		checkin("rel2", "src/a.c", "1.3", "11", "bob", "2024/01/04 10:00:00", "three\n");
		// The track record is author|date|comment, and the comment itself contains a '|', so a
		// reader must split into at most three fields to get "Fix the | crash" back whole.
		FileUtils.writeStringToFile(new File(DATA, "rel2/tracks/11"), "bob|2024/01/03 09:00:00|Fix the | crash", StandardCharsets.UTF_8);
	}

	/**
	 * Records one version by appending "path|version|defect|author|date" to the release's changes
	 * log and writing the content to files/<path>/<version>; for example, the first call of setUp
	 * writes rel1/files/src/a.c/1.1 holding "one\n".
	 */
	private static void checkin(String release, String path, String version, String defect, String author, String date, String content)
			throws IOException
	{
		String change = path + "|" + version + "|" + defect + "|" + author + "|" + date + "\n";
		// The trailing true appends, so the log keeps its rows in call order.
		FileUtils.writeStringToFile(new File(DATA, release + "/changes"), change, StandardCharsets.UTF_8, true);
		FileUtils.writeStringToFile(new File(DATA, release + "/files/" + path + "/" + version), content, StandardCharsets.UTF_8);
	}

	private CmvcClientConfiguration configure() throws ScmConfigurationException
	{
		// Family, release and user all come from the process environment, not from the empty
		// ScmOptions.
		return (CmvcClientConfiguration)CmvcSystem.INSTANCE.getClientConfiguration(new ScmOptions(), null, monitor);
	}

	private String content(IScmVersion version, int maxContentSize) throws ScmCommunicationException
	{
		return new String(version.getContent(maxContentSize, monitor), StandardCharsets.UTF_8);
	}

	private static String format(Date date)
	{
		// Uses the same pattern as the changes log, so a parsed date formats back to the written
		// string as long as both use the default time zone.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
	}

	@Test
	public void clientConfigurationFromEnvironment() throws Exception
	{
		assertSame(CmvcSystem.INSTANCE, ScmUtils.getScmSystemFromToken("cmvc"));
		CmvcClientConfiguration config = configure();
		// Family and release in the display string come from the environment.
		assertEquals("Family=testfamily Release=rel1", config.getDisplayableConfiguration());
		IScmConnectionParameters server = config.getServerConfiguration(null, null, null);
		assertEquals("testfamily", server.getConfigA());
		assertEquals("rel1", server.getConfigB());
		assertEquals("ann", config.getUserName());

		// The map is changed in place, and configure() reads the change; the finally block puts
		// the old home back so later tests see the original value.
		Map<String, String> environment = CmvcSystem.INSTANCE.getEnvironment();
		String home = environment.get("cmvc_home");
		// newFolder creates cmvc/bin inside the temporary folder, and its parent becomes the home,
		// so the bin folder starts empty.
		File bin = temp.newFolder("cmvc", "bin");
		environment.put("cmvc_home", bin.getParent());
		try
		{
			// With an empty bin folder, the missing Track executable is the error reported.
			assertConfigurationError("cannot find CMVC Track executable");
			File track = new File(bin, "Track");
			// After copying only Track, the check moves on and reports File, which shows Track is
			// checked before File.
			FileUtils.copyFile(new File(home, "bin/Track"), track);
			track.setExecutable(true);
			assertConfigurationError("cannot find CMVC File executable");
		}
		finally
		{
			environment.put("cmvc_home", home);
		}
	}

	/**
	 * Passes only when configure throws ScmConfigurationException with exactly this message; the
	 * AssertionError from fail() is not caught here, so a configuration that succeeds fails the
	 * test.
	 */
	private void assertConfigurationError(String message)
	{
		try
		{
			configure();
			fail();
		}
		catch (ScmConfigurationException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void versionContentAndHistory() throws Exception
	{
		// The tuple is a depot path and a version name, looked up in the configured release rel1.
		IScmVersion version = configure().getVersion(new Tuple<String>("src/a.c", "1.2"), monitor);
		assertEquals("two\n", content(version, 100));
		// A limit of 2 cuts the content to its first two bytes.
		assertEquals("tw", content(version, 2));
		// Up to five entries are asked for, but rel1 has only two versions of src/a.c, newest
		// first.
		List<IScmVersion> history = version.getHistory(5, monitor);
		assertEquals(2, history.size());
		assertEquals("1.2", history.get(0).getVersion());
		IScmCommitInfo previous = history.get(1).getCommitInfo(monitor);
		assertEquals("1.1", history.get(1).getVersion());
		assertEquals("carl", previous.getAuthor());
		assertEquals("2024/01/02 10:00:00", format(previous.getDate()));
		assertEquals("one\n", content(history.get(1), 100));
	}

	/**
	 * The track is in a release other than the configured one (rel1), and its versions must come
	 * from the track's release.
	 */
	@Test
	public void track() throws Exception
	{
		// The release argument rel2 is used in place of the configured rel1.
		CmvcTrack track = configure().getTrack("11", "rel2", monitor);
		IScmCommitInfo info = track.getCommitInfo();
		assertEquals("bob", info.getAuthor());
		assertEquals("2024/01/03 09:00:00", format(info.getDate()));
		assertEquals("Fix the | crash", info.getComment());

		// The versions are copied into a list and sorted by depot path, so src/a.c comes before
		// src/b.c whatever order the track returns.
		List<IScmVersion> versions = new ArrayList<IScmVersion>(track.getVersions(monitor));
		versions.sort(Comparator.comparing(IScmVersion::getDepotPath));
		assertEquals(2, versions.size());
		// With a limit of two, the newest entry has 1.3's content and the next entry is expected
		// to be version 1.1.
		List<IScmVersion> a = versions.get(0).getHistory(2, monitor);
		assertEquals("three\n", content(a.get(0), 100));
		assertEquals("1.1", a.get(1).getVersion());
		assertEquals("one\n", content(a.get(1), 100));
		assertEquals("src/b.c", versions.get(1).getDepotPath());
		// src/b.c has only one version, so its history has a single entry although two were asked
		// for.
		assertEquals(1, versions.get(1).getHistory(2, monitor).size());

		// The track's own author passes; the other user, who only authored versions outside this
		// track, gets ScmAccessControlException.
		track.checkAccessPermission("bob", monitor);
		try
		{
			track.checkAccessPermission("carl", monitor);
			fail();
		}
		catch (ScmAccessControlException expected)
		{
		}
	}

	@Test
	public void unknownDefect() throws Exception
	{
		try
		{
			// Defect 99 has no track in the configured release; the error message carries a
			// "Track: " prefix and names the release.
			configure().getChangelist("99", monitor);
			fail();
		}
		catch (ScmCommunicationException e)
		{
			assertEquals("Track: there is no track for defect 99 in release rel1", e.getMessage());
		}
	}
}
