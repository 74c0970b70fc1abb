package com.welvitro.scm.impl.vault;

import VaultLib.VaultDateTime;

import com.welvitro.scm.ScmUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

import system.Collections.IEnumerator;
import system.FormatException;

public class VaultUtils {
	static final long DOTNET_UNIX_EPOCH_INTERVAL_MS = 62135596800000L;

	/**
	 * Never throws on an unparseable value; it falls back to a time three days before now.
	 */
	public static Date convertVaultDateTime(VaultDateTime dotNetTime){
		// Convert by parsing the string form of the Vault date.
		String dateStr = dotNetTime.toString();
		Date date;
		try {
			date= new Date(dateStr);
		} catch (IllegalArgumentException e) {
			long ticks = new Date().getTime(); // put it near now...
			// but then make sure it is in the past to prevent complaints about freezing the recent history period to a date in the future
			ticks -= 1000l * 60 * 60 * 24 * 3; // about 3 days in the past
			ScmUtils.getLog().debug("Unable to parse Vault date to Java: " + dateStr);
			date = new Date(ticks);
		}

		return date;
	}

	public static VaultDateTime convertJavaDate(Date date){
		String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		try {
			return VaultDateTime.Parse(dateStr);
		} catch (FormatException e) {
			// Should never happen, we are just taking a java date format and converting it manually into a String for Vault to parse.
			ScmUtils.getLog().debug("Unable to convert Java date for Vault: " + dateStr);
			return VaultDateTime.get_Now();
		}
	}

	/**
	 * Interrupts every JVM thread whose name is in VAULT_PING_THREAD_NAME_SET. Two units of work:
	 * one for enumeration, one split across the threads found.
	 */
	public static void shutdownPITAThreads(IProgressMonitor monitor) {
		monitor.beginTask("Enumerate system thread count", 2);
			// Climb to the root group so enumeration covers every thread, not just this thread's
			// group.
			ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}

			Thread[] threads = null;
		int numThreads = root.activeCount() + 1;
		for (int retry=0; retry<3; ++retry) {
			threads = new Thread[numThreads];
				numThreads = root.enumerate(threads, true);
			// activeCount is only an estimate, and a full array may have dropped threads. So the
			// size doubles and enumeration repeats, up to three tries.
			if (numThreads < threads.length) {
				break;
			}
			numThreads *= 2;
		}
		// After three full tries the count was doubled past the array, which holds only its length.
		numThreads = Math.min(numThreads, threads.length);
		monitor.worked(1);

			IProgressMonitor loopMonitor = new SubProgressMonitor(monitor, 1);
			loopMonitor.beginTask("Shut down Vault ping threads", numThreads);
		for (int i=0; i<numThreads; ++i) {
			Thread thread = threads[i];
				ScmUtils.getLog().debug("found thread " + thread);

				if (VAULT_PING_THREAD_NAME_SET.contains(thread.getName())) {
				ScmUtils.getLog().debug("interrupting Vault worker thread");
					try {
						thread.interrupt();
					} catch (SecurityException e) {
						// ignore
					}
			}

				loopMonitor.worked(1);
			}
			loopMonitor.done();

			monitor.done();
		}

		/**
		 * Matched by exact, case-sensitive name.
		 */
		public static final HashSet<String> VAULT_PING_THREAD_NAME_SET = new HashSet<String>(
				Arrays.asList(new String[] { "EndTxPing", "HistoryFavoriteBeginPing", "HistoryBeginPing",
						"BeginLabelQueryPing", "GetRepositoryPropertiesPing", "DeleteRepositoryPing",
						"BeginLabelQueryForFolderExportPing" }));



	// Adapts a .NET enumerator to a Java Iterator.
	public static class DotNeterator<T> implements Iterator<T> {
		private final IEnumerator enumerator;

		public DotNeterator(IEnumerator enumerator) {
			this.enumerator = enumerator;
		}


		/**
		 * This moves the enumerator forward, so each next() must follow exactly one hasNext(); a
		 * second call skips an element.
		 */
		@Override
		public boolean hasNext() {
			return enumerator.MoveNext();
		}

		@Override
		@SuppressWarnings("unchecked")
		public T next() {
			// Returns the current element without advancing.
			return (T)enumerator.get_Current();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove() not supported");
		}
	}

	/**
	 * @param serverUrl the full url to the server
	 * @return just the machine name / ip address portion for humans, e.g. myserver.example
	 */
	public static String getServerPrettyName(String serverUrl) {
		try {
			URL url = new URL(serverUrl);
			return url.getHost();
		} catch (MalformedURLException e) {
			return serverUrl;
		}
	}



}
