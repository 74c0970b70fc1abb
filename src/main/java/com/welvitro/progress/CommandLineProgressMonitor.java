/*
 * Writes command-line progress to standard output: task names are printed as they arrive, and each
 * worked call prints a dot when the interval timer reports that time has elapsed. Nothing is
 * printed when the options say quiet. needsLF records that the current output line is unfinished,
 * so the next message or done() starts a new line first. One instance is kept in a static field,
 * and printToConsole goes through it once it exists. Cancellation is never reported.
 */
package com.welvitro.progress;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.util.IntervalTimer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandLineProgressMonitor implements IProgressMonitor
{
	private final static Log LOG = LogFactory.getLog( CommandLineProgressMonitor.class );

	private static final int PROGRESS_DELAY = 500;

	private static CommandLineProgressMonitor instance;
	/**
	 * Later calls return the first instance and ignore their options argument.
	 */
	public static CommandLineProgressMonitor getInstance(IGlobalOptions options) {
		if (instance == null) {
			instance = new CommandLineProgressMonitor( options );
		}
		return instance;
	}

	private IGlobalOptions options;
	private IntervalTimer waiter;
	private boolean needsLF;

	private CommandLineProgressMonitor(IGlobalOptions options)
	{
		this.waiter = new IntervalTimer( PROGRESS_DELAY );
		this.needsLF = false;
		this.options = options;
	}

	@Override
	public void beginTask(String name, int totalWork)
	{
		// Only restarts the dot timer; the task name is not printed.
		waiter.reset();
	}

	@Override
	public void subTask(String name)
	{
		setTaskName( name );
	}

	@Override
	public boolean isCanceled()
	{
		return false;
	}

	@Override
	public void setCanceled(boolean cancelled)
	{
		// ignored
	}

	@Override
	public void done()
	{
		if( needsLF ) {
			System.out.println();
		}
		needsLF = false;
	}

	@Override
	public void internalWorked(double work)
	{
		if( waiter.elapsed() ) {
			printProgress();
		}
	}

	@Override
	public void setTaskName(String name)
	{
		if( StringUtils.isEmpty( name ) ) {
			return;
		}

		internalPrintToConsole( name );

		// log task name only in debug mode
		if( LOG.isDebugEnabled() ) {
			LOG.debug( name );
		}
	}

	@Override
	public void worked(int work)
	{
		internalWorked( work );
	}

	/**
	 * Synchronized because it shares needsLF with internalPrintToConsole.
	 */
	private synchronized void printProgress()
	{
		if (!options.isQuiet() ) {
			System.out.print( "." );
			needsLF = true;
		}
	}

	private synchronized void internalPrintToConsole(String message)
	{
		if (!options.isQuiet() ) {
			if( needsLF ) {
				System.out.println();
			}

			System.out.print( message );
			needsLF = true;
		}
	}

	public static void printToConsole(String message)
	{
		// Before getInstance has been called there are no options to check, so the message is
		// printed as a full line.
		if( instance != null ) {
			instance.internalPrintToConsole( message );
		}
		else {
			System.out.println( message );
		}
	}
}
