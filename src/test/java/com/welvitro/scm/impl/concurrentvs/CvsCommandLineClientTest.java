/*
 * Runs the CVS command-line client through one repository's life: init, two checkouts, add and
 * commit from one working copy, update in the other, tag, then remove and commit a deletion. After
 * each step it checks the files that step leaves in the repository or working copy.
 */
package com.welvitro.scm.impl.concurrentvs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CvsCommandLineClientTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void runsTheCvsCommandsOnARealRepository() throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		CvsCommandLineClient cvs = new CvsCommandLineClient();
		File repo = temp.newFolder("repo");
		File work = temp.newFolder("work");
		File other = temp.newFolder("other");
		cvs.init(repo, monitor);
		assertTrue(new File(repo, "CVSROOT").isDirectory());
		// Two working copies of one repository let a commit made from work be seen in other after
		// update.
		cvs.checkout(repo.getAbsolutePath(), work, monitor);
		cvs.checkout(repo.getAbsolutePath(), other, monitor);

		File a = new File(work, "a.txt");
		File b = new File(work, "b.txt");
		FileUtils.writeStringToFile(a, "one\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(b, "two\n", StandardCharsets.UTF_8);
		// add returns how many files it added.
		assertEquals(2, cvs.add(new File[] { a, b }, monitor));
		cvs.commit(work, "first", monitor);
		// The commit creates the RCS file a.txt,v at the repository root.
		assertTrue(new File(repo, "a.txt,v").isFile());

		cvs.update(other, monitor);
		assertEquals("one\n", FileUtils.readFileToString(new File(other, "a.txt"), StandardCharsets.UTF_8));

		cvs.tag(work, "RELEASE_1", monitor);
		// The tag is recorded in the ,v file as RELEASE_1 mapped to revision 1.1.
		assertTrue(FileUtils.readFileToString(new File(repo, "a.txt,v"), StandardCharsets.UTF_8).contains("RELEASE_1:1.1"));

		// cvs removes only a file that is gone from the working copy.
		assertTrue(b.delete());
		cvs.remove(b, monitor);
		cvs.commit(b, "removed", monitor);
		// A committed removal moves the ,v file into the Attic folder.
		assertTrue(new File(repo, "Attic/b.txt,v").isFile());
	}
}
