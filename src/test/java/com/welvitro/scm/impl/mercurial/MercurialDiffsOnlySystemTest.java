/*
 * Checks the Mercurial diffs-only system by building a repository with one commit of an eight-line
 * file and then changing its last line. It runs the diff command line from the configuration
 * through CommandLine.executeCommandLine, using a proxy that collects the standard output lines,
 * and checks hg's diff headers and hunk.
 */
package com.welvitro.scm.impl.mercurial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ICommandLine;
import com.welvitro.cmdline.ICommandLineText;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.diffsonly.DiffsOnlyConfiguration;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MercurialDiffsOnlySystemTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private void hg(File repo, String... args) throws Exception {
		// ui.username is given on each call, so commit works without any user configuration.
		List<String> command = new ArrayList<String>(Arrays.asList("hg", "--config", "ui.username=test"));
		command.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(command).directory(repo).inheritIO().start().waitFor());
	}

	@Test
	public void theDiffCommandLinePrintsHgsDiffOfAChange() throws Exception {
		assertSame(MercurialDiffsOnlySystem.INSTANCE, ScmUtils.getScmSystemFromToken("hg"));
		File repo = temp.newFolder("repo");
		File file = new File(repo, "a.txt");
		FileUtils.writeStringToFile(file, "one\ntwo\nthree\nfour\nfive\nsix\nseven\neight\n", StandardCharsets.UTF_8);
		hg(repo, "init");
		// -A adds the untracked a.txt to the commit.
		hg(repo, "commit", "-A", "-m", "first");
		FileUtils.writeStringToFile(file, "one\ntwo\nthree\nfour\nfive\nsix\nseven\nEIGHT\n", StandardCharsets.UTF_8);

		DiffsOnlyConfiguration config = (DiffsOnlyConfiguration) MercurialDiffsOnlySystem.INSTANCE
				.getClientConfiguration(new ScmOptions(), null, new NullProgressMonitor());
		// -R points hg at the repository folder.
		final ICommandLine diff = config.getDiffsCommandLine(Arrays.asList("-R", repo.getPath()));
		// Reads the standard output as the host would.
		final List<String> out = new ArrayList<String>();
		// Calls to processStdout append their String[] lines to out; every other method is
		// forwarded to the real command line by reflection.
		ICommandLine reading = (ICommandLine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ICommandLineText.class },
				(proxy, method, args) -> method.getName().equals("processStdout") ? out.addAll(Arrays.asList((String[]) args[0])) : method.invoke(diff, args));
		assertEquals(0, CommandLine.executeCommandLine(reading, new NullProgressMonitor()));

		assertTrue(out.get(0), out.get(0).startsWith("diff -r "));
		assertTrue(out.get(1).startsWith("--- a/a.txt"));
		assertTrue(out.get(2).startsWith("+++ b/a.txt"));
		assertEquals("@@ -1,8 +1,8 @@", out.get(3));
		// The hunk ends with the old last line removed and the new one added.
		assertEquals(Arrays.asList("-eight", "+EIGHT"), out.subList(out.size() - 2, out.size()));
	}
}
