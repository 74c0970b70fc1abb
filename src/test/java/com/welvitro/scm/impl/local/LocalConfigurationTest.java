/*
 * Tests the local "diff" system, which compares a before folder with an after folder. A file only
 * in after is ADDING, a file only in before is DELETING, and a file in both with different content
 * is CONTROLLED and modified. A second test shows that a before or after path that is a file gives
 * a comparison error, while a file that became a folder inside the trees is skipped.
 */
package com.welvitro.scm.impl.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitro.scm.IScmCommitInfo.State;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalConfigurationTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final NullProgressMonitor monitor = new NullProgressMonitor();

	/**
	 * FileUtils creates any missing parent folders, so nested paths such as sub/changed.txt work.
	 */
	private File write(File dir, String path, String text) throws IOException {
		File file = new File(dir, path);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	private static String text(byte[] content) {
		// Null passes through, so a missing local content can be asserted as null.
		return content == null ? null : new String(content, StandardCharsets.UTF_8);
	}

	@Test
	public void comparesTheBeforeAndAfterFolders() throws Exception {
		assertSame(LocalSystem.INSTANCE, ScmUtils.getScmSystemFromToken("diff"));
		File before = temp.newFolder("before");
		File after = temp.newFolder("after");
		write(before, "sub/changed.txt", "old");
		write(after, "sub/changed.txt", "new");
		write(before, "deleted.txt", "gone");
		write(after, "added.txt", "fresh");
		write(before, "same.txt", "same");
		File same = write(after, "same.txt", "same");

		LocalConfiguration config = new LocalConfiguration(before, after, true);
		Map<String, IScmLocalCheckout> byPath = new HashMap<String, IScmLocalCheckout>();
		for (IScmLocalCheckout checkout : config.getModifiedFiles(after, monitor)) {
			byPath.put(checkout.getDepotPath(monitor), checkout);
		}
		// same.txt has identical content in both folders, so only three files are reported.
		assertEquals(3, byPath.size());

		// Depot paths here are relative to the folders and use the platform separator.
		IScmLocalCheckout changed = byPath.get("sub" + File.separator + "changed.txt");
		assertEquals(State.CONTROLLED, changed.getState(monitor));
		assertTrue(changed.isLocallyModified(monitor));
		assertEquals("new", text(changed.getLocalContent(100, monitor)));
		IScmVersion base = changed.getBaseVersion(monitor);
		assertEquals("old", text(base.getContent(100, monitor)));
		assertEquals(State.CONTROLLED, base.getCommitInfo(monitor).getState());
		// The base version's date is the before file's modification time.
		assertEquals(new File(before, "sub/changed.txt").lastModified(), base.getCommitInfo(monitor).getDate().getTime());

		IScmLocalCheckout deleted = byPath.get("deleted.txt");
		assertEquals(State.DELETING, deleted.getState(monitor));
		// A deleted file has no local content at all.
		assertNull(deleted.getLocalContent(100, monitor));
		assertEquals("gone", text(deleted.getBaseVersion(monitor).getContent(100, monitor)));

		IScmLocalCheckout added = byPath.get("added.txt");
		assertEquals(State.ADDING, added.getState(monitor));
		assertNull(added.getBaseVersion(monitor));
		assertEquals("fresh", text(added.getLocalContent(100, monitor)));

		// getLocalCheckout still returns a checkout for an unchanged file, just not a modified
		// one.
		IScmLocalCheckout unchanged = config.getLocalCheckout(same, monitor);
		assertFalse(unchanged.isLocallyModified(monitor));
		assertEquals("same", text(unchanged.getBaseVersion(monitor).getContent(100, monitor)));
		// A path in the before folder is not in the after tree, which gives null.
		assertNull(config.getLocalCheckout(new File(before, "same.txt"), monitor));
	}

	@Test
	public void aBeforeOrAfterPathThatIsNotAFolderGivesTheComparisonError() throws Exception {
		File folder = temp.newFolder("folder");
		write(folder, "a.txt", "a");
		File file = write(temp.getRoot(), "file.txt", "f");
		// Both orders are tried: folder before file, and file before folder.
		for (LocalConfiguration config : new LocalConfiguration[] {
				new LocalConfiguration(folder, file, false), new LocalConfiguration(file, folder, false) }) {
			try {
				config.getLocalCheckout(config.getAfter(), monitor);
				fail();
			} catch (RuntimeException e) {
				// The message ends at the colon and space, with nothing appended.
				assertEquals("Exception comparing file content: ", e.getMessage());
			}
		}

		// Within the trees, a file that became a folder is dropped and the scan goes on.
		File before = temp.newFolder("before");
		File after = temp.newFolder("after");
		write(before, "x", "file");
		File inside = write(after, "x/y.txt", "y");
		List<IScmLocalCheckout> found = new LocalConfiguration(before, after, false).getModifiedFiles(after, monitor);
		assertEquals(1, found.size());
		IScmLocalCheckout only = found.get(0);
		// Here the depot path equals the file's absolute path.
		assertEquals(inside.getAbsolutePath(), only.getDepotPath(monitor));
		assertEquals(State.ADDING, only.getState(monitor));
	}
}
