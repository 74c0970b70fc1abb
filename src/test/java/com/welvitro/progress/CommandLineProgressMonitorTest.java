/*
 * Redirects System.out to capture what CommandLineProgressMonitor prints, and then changes the
 * same GlobalOptions bean to show that quiet is read while the monitor runs.
 */
package com.welvitro.progress;

import static org.junit.Assert.assertEquals;

import com.welvitro.beans.GlobalOptions;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CommandLineProgressMonitorTest {

	@Test
	public void printsTaskNamesAndAtMostOneDotPerIntervalUnlessQuiet() throws Exception {
		GlobalOptions options = new GlobalOptions();
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			CommandLineProgressMonitor monitor = CommandLineProgressMonitor.getInstance(options);
			monitor.beginTask("ignored", 3);
			monitor.setTaskName("Loading");
			monitor.worked(1);
			// The 600 ms pause lets the next worked call print the only dot; the first call, made
			// before the pause, and the third, made right after the second, print nothing.
			Thread.sleep(600);
			monitor.worked(1);
			monitor.worked(1);
			monitor.subTask("Saving");
			monitor.done();

			// The monitor reads quiet from the bean live, so setting it after getInstance silences
			// the later task name and work.
			options.setQuiet(Boolean.TRUE);
			monitor.setTaskName("Hidden");
			Thread.sleep(600);
			monitor.worked(1);
			monitor.done();
		}
		finally {
			// Restored in finally so a failure cannot leave System.out captured for other tests.
			System.setOut(console);
		}
		String n = System.lineSeparator();
		assertEquals("Loading." + n + "Saving" + n, out.toString());
	}
}
