/*
 * Runs TfsSystem against a tf executable copied into a temporary folder. A state.json there
 * describes the collection, a workspace mapping $/proj to ws, two changesets, pending changes and
 * one shelveset, with content files per changeset and per shelveset. setUp writes all of this
 * fresh and builds config from options, and each test reads pending changes, checkouts, versions,
 * changesets and shelvesets back through it. Commits are also checked, as are long paths and tf's
 * error messages.
 */
package com.welvitro.scm.impl.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmClientConfigurationWithCommitSupport;
import com.welvitro.scm.IScmCommitInfo.State;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the TFS system against the tf stand-in (stubs/tf/tf) and its data folder, with shelved
 * content read through the TFS SDK stand-in.
 */
public class TfsSystemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IProgressMonitor monitor = new NullProgressMonitor();
	private File ws;
	private String collection;
	private IScmClientConfiguration config;

	@Before
	public void setUp() throws Exception {
		File tf = new File(tmp.getRoot(), "tf");
		// The source path is relative to the working folder; the copy is what options() points at,
		// so it must be made executable.
		Files.copy(new File("stubs/tf/tf").toPath(), tf.toPath());
		tf.setExecutable(true);
		File data = tmp.newFolder("tf-data");
		ws = tmp.newFolder("ws");
		// The collection is the data folder's URI, which becomes the connection's server spec.
		collection = data.toURI().toString();
		// The text block is filled in with the collection URI and the workspace path.
		write(data, "state.json", """
				{"collection": "%s", "owner": "alice", "workspace": "ws", "mappings": {"$/proj": "%s"},
				 "changesets": [
				  {"id": 1, "user": "alice", "date": "2014-03-04 10:11:12", "comment": "first",
				   "items": {"$/proj": "add", "$/proj/a.txt": "add", "$/proj/b.txt": "add"}},
				  {"id": 2, "user": "bob", "date": "2014-03-05 10:11:12", "comment": "second", "items": {"$/proj/a.txt": "edit"}}],
				 "pending": {"$/proj/a.txt": "edit", "$/proj/c.txt": "add"},
				 "shelvesets": [{"name": "review", "owner": "alice", "date": "2014-03-06 10:11:12", "comment": "look",
				   "changes": {"$/proj/b.txt": "edit"}}]}
				""".formatted(collection, ws));
		// Content files are keyed by changeset id and the server path without "$/".
		write(data, "content/1/proj/a.txt", "one");
		write(data, "content/1/proj/b.txt", "bee");
		write(data, "content/2/proj/a.txt", "two");
		write(data, "shelved/alice/review/proj/b.txt", "shelved bee");
		// a.txt differs from changeset 2 (pending edit), b.txt matches changeset 1, c.txt is a
		// pending add, and d.txt appears nowhere in the state.
		write(ws, "a.txt", "three");
		write(ws, "b.txt", "bee");
		write(ws, "c.txt", "new");
		write(ws, "d.txt", "not controlled");
		config = TfsSystem.INSTANCE.getClientConfiguration(options(collection), null, monitor);
	}

	/**
	 * Passing null for the collection leaves the configuration to find it from a working folder.
	 */
	private ScmOptions options(String tfsCollection) {
		ScmOptions options = new ScmOptions();
		options.setTfsExe(new File(tmp.getRoot(), "tf"));
		options.setTfsUser("alice");
		options.setTfsCollection(tfsCollection);
		return options;
	}

	private static void write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		// Parent folders are created first, since paths such as content/1/proj/a.txt are nested.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String content(IScmVersion version) throws ScmCommunicationException {
		return new String(version.getContent(1000, monitor), StandardCharsets.UTF_8);
	}

	@Test
	public void clientConfigurationFromOptionsAndWorkingFolder() throws Exception {
		assertEquals(collection, ((TfsClientConfiguration) config).getConnection().getServerSpec());

		// Given a file in the workspace and no collection option, the configuration finds the
		// collection from the workspace mapping.
		TfsClientConfiguration fromFolder = (TfsClientConfiguration) TfsSystem.INSTANCE.getClientConfiguration(
				new File(ws, "a.txt"), options(null), null, monitor);
		assertEquals(collection, fromFolder.getConnection().getServerSpec());
		assertTrue(fromFolder.getConnection().isCollection());

		// A folder outside every mapping gives null.
		assertNull(TfsSystem.INSTANCE.getClientConfiguration(tmp.newFolder("elsewhere"), options(null), null, monitor));
	}

	@Test
	public void modifiedFilesAreThePendingChanges() throws Exception {
		List<IScmLocalCheckout> checkouts = config.getModifiedFiles(ws, monitor);
		// The two pending changes come back in the order state.json lists them.
		assertEquals(2, checkouts.size());
		IScmLocalCheckout edited = checkouts.get(0);
		assertEquals(new File(ws, "a.txt"), edited.getLocalPath());
		assertEquals("$/proj/a.txt", edited.getDepotPath(monitor));
		assertEquals(State.CONTROLLED, edited.getState(monitor));
		// The pending edit's version name is changeset 2 with a C prefix, while the unmodified
		// file in the next test reports a plain "1".
		assertEquals("C2", edited.getLocalVersionName(monitor));
		IScmLocalCheckout added = checkouts.get(1);
		assertEquals("$/proj/c.txt", added.getDepotPath(monitor));
		assertEquals(State.ADDING, added.getState(monitor));
		assertNull(added.getBaseVersion(monitor));
	}

	@Test
	public void localCheckoutOfModifiedUnmodifiedAndUncontrolledFiles() throws Exception {
		assertTrue(config.getLocalCheckout(new File(ws, "a.txt"), monitor).isLocallyModified(monitor));
		IScmLocalCheckout unmodified = config.getLocalCheckout(new File(ws, "b.txt"), monitor);
		assertFalse(unmodified.isLocallyModified(monitor));
		assertEquals("$/proj/b.txt", unmodified.getDepotPath(monitor));
		assertEquals("1", unmodified.getLocalVersionName(monitor));
		assertNull(config.getLocalCheckout(new File(ws, "d.txt"), monitor));
		// d.txt is in the workspace but not under source control, and outside.txt is outside the
		// mapping; both give null.
		assertNull(config.getLocalCheckout(tmp.newFile("outside.txt"), monitor));
	}

	@Test
	public void baseVersionHasContentCommitInfoAndHistory() throws Exception {
		IScmVersion base = config.getLocalCheckout(new File(ws, "a.txt"), monitor).getBaseVersion(monitor);
		// The base of a.txt is changeset 2, the latest that touched it.
		assertEquals("2", base.getVersion());
		assertEquals("two", content(base));
		assertEquals("bob", base.getCommitInfo(monitor).getAuthor());
		assertEquals("second", base.getCommitInfo(monitor).getComment());
		// History holds changeset 2, then changeset 1, where a.txt was added.
		List<IScmVersion> history = base.getHistory(5, monitor);
		assertEquals(2, history.size());
		assertEquals("1", history.get(1).getVersion());
		assertEquals(State.ADDING, history.get(1).getCommitInfo(monitor).getState());
		assertEquals("one", content(history.get(1)));
	}

	@Test
	public void submittedChangesetWithVersions() throws Exception {
		// The C prefix is accepted on lookup, and the id comes back without it.
		IScmChangelist changeset = config.getChangelist("C1", monitor);
		assertEquals("1", changeset.getId());
		assertEquals("alice", changeset.getCommitInfo().getAuthor());
		assertEquals("first", changeset.getCommitInfo().getComment());
		List<IScmVersion> versions = changeset.getVersions(monitor);
		// Changeset 1 lists three items, but only the two files become versions; the $/proj folder
		// item is left out.
		assertEquals(2, versions.size());
		assertEquals("$/proj/a.txt", versions.get(0).getDepotPath());
		assertEquals("one", content(versions.get(0)));
		assertEquals("bee", content(versions.get(1)));
	}

	@Test
	public void shelvesetWithVersionsAndShelvedContent() throws Exception {
		IScmChangelist shelveset = config.getChangelist("review", monitor);
		assertTrue(shelveset.isPending());
		List<IScmVersion> versions = shelveset.getVersions(monitor);
		assertEquals(1, versions.size());
		assertEquals("$/proj/b.txt", versions.get(0).getDepotPath());
		// The version's content comes from the shelved folder, and its history's second entry is
		// the committed b.txt from changeset 1.
		assertEquals("shelved bee", content(versions.get(0)));
		assertEquals("bee", content(versions.get(0).getHistory(2, monitor).get(1)));
	}

	@Test
	public void localChangelistsAreTheUsersShelvesets() throws Exception {
		// The configured user owns the only shelveset.
		IScmChangelist[] shelvesets = config.getLocalChangelists(monitor);
		assertEquals(1, shelvesets.length);
		assertEquals("review", shelvesets[0].getId());
		assertEquals("look", shelvesets[0].getCommitInfo().getComment());
	}

	@Test
	public void commitChecksInANewChangeset() throws Exception {
		// The comment is not all word characters, so it goes through a comment file.
		((IScmClientConfigurationWithCommitSupport) config).commit(
				Arrays.asList(new File(ws, "a.txt"), new File(ws, "c.txt")), "fix: a and c", monitor);
		// The commit creates changeset 3, the next after 2.
		IScmChangelist changeset = config.getChangelist("3", monitor);
		assertEquals("fix: a and c", changeset.getCommitInfo().getComment());
		List<IScmVersion> versions = changeset.getVersions(monitor);
		assertEquals("three", content(versions.get(0)));
		assertEquals("new", content(versions.get(1)));
		// After the check-in, no pending changes remain.
		assertTrue(config.getModifiedFiles(ws, monitor).isEmpty());
	}

	@Test
	public void longCommandLineGoesThroughAScriptFile() throws Exception {
		// Eleven folders of 200 characters, each with a slash (201 characters), plus "e.txt" make
		// a path of 11 × 201 + 5 = 2216 characters.
		String path = StringUtils.repeat(StringUtils.repeat("d", 200) + "/", 11) + "e.txt";
		write(ws, path, "deep");
		File state = new File(tmp.getRoot(), "tf-data/state.json");
		// Adds the deep path as a pending add at the front of the pending section.
		write(state.getParentFile(), state.getName(), FileUtils.readFileToString(state, StandardCharsets.UTF_8)
				.replace("\"pending\": {", "\"pending\": {\"$/proj/" + path + "\": \"add\", "));
		List<IScmLocalCheckout> checkouts = config.getModifiedFiles(new File(ws, path).getParentFile(), monitor);
		assertEquals(1, checkouts.size());
		assertEquals("$/proj/" + path, checkouts.get(0).getDepotPath(monitor));

		// the script keeps the login: the changeset is carol's, not the workspace owner's
		ScmOptions carol = options(collection);
		carol.setTfsUser("carol");
		((IScmClientConfigurationWithCommitSupport) TfsSystem.INSTANCE.getClientConfiguration(carol, null, monitor))
				.commit(Arrays.asList(new File(ws, path)), "deep", monitor);
		// The new changeset's author is the user set in the committing options, not the workspace
		// owner.
		assertEquals("carol", config.getChangelist("3", monitor).getCommitInfo().getAuthor());
	}

	@Test
	public void tfFailureCarriesItsMessage() throws Exception {
		try {
			config.getChangelist("99", monitor);
			fail();
		} catch (ScmCommunicationException e) {
			// tf's own error text becomes the exception message unchanged.
			assertEquals("Changeset 99 does not exist.", e.getMessage());
		}
	}
}
