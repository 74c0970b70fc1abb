/*
 * Wraps single cvs operations. Each builds a CvsCommandGeneric with "-f" first, so cvs skips the
 * user's .cvsrc, and hands it to CommandLine.executeCommandLine with the caller's monitor. Only
 * add reads anything back, by counting stderr lines; the other operations return nothing from the
 * run.
 */
package com.welvitro.scm.impl.concurrentvs;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class CvsCommandLineClient
{

	public void checkout(String repoSpec, File workingCopy, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// "-d repoSpec" names the repository, and checking out "." fetches the whole tree into
		// workingCopy.
		CvsCommandGeneric cmd = new CvsCommandGeneric(workingCopy, new String[] { "-f", "-d", repoSpec, "checkout", "." });
		CommandLine.executeCommandLine(cmd, monitor);
	}
	
	/**
	 * Paired with getCvsName: a directory runs in itself against ".", and a file runs in its
	 * parent against its bare name, so cvs always gets a path relative to its working directory.
	 */
	private File getCvsWorkingDir(File file)
	{
		if (file.isDirectory())
			return file;
		return file.getParentFile();
	}
	
	private String getCvsName(File file)
	{
		if (file.isDirectory())
			return ".";
		return file.getName();
	}
	

	
	public void commit(File file, String comment, IProgressMonitor monitor) throws ScmCommunicationException
	{
		CvsCommandGeneric cmd = new CvsCommandGeneric(getCvsWorkingDir(file), new String[] {"-f", "commit", "-m", comment, getCvsName(file)});
		CommandLine.executeCommandLine(cmd, monitor);
	}

	public int add(File file, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Unlike commit and remove, add always runs in the parent and passes the name, whether
		// file is a file or a directory.
		CvsCommandGeneric cmd = new CvsCommandGeneric(file.getParentFile(), new String[] {"-f", "add", file.getName()});
		CommandLine.executeCommandLine(cmd, monitor);
		
		String errors[] = cmd.getErrors();
		int filecount = 0;
		
		// Only stderr lines starting with "cvs add: scheduling file" are counted; any other output
		// adds nothing.
		for (int i = 0; i < errors.length; i++) {
			if (errors[i].startsWith("cvs add: scheduling file"))
				filecount++;
		}
		
		// For example, two matching lines give 2, and no matching lines give 0.
		return filecount;
	}
	
	public int add(File[] files, IProgressMonitor monitor) throws ScmCommunicationException
	{
		int sum = 0;
		
		for (int i = 0; i < files.length; i++) {
			// An exception from one file ends the loop and the sum so far is not returned, though
			// commands already run have taken effect.
			sum += add(files[i], monitor);
		}
		
		return sum;
	}	
	
	public void remove(File file, IProgressMonitor monitor) throws ScmCommunicationException
	{
		CvsCommandGeneric cmd = new CvsCommandGeneric(getCvsWorkingDir(file), new String[] {"-f", "remove", getCvsName(file)});
		CommandLine.executeCommandLine(cmd, monitor);
	}

	public void update(File workingDir, IProgressMonitor monitor) throws ScmCommunicationException
	{
		CvsCommandGeneric cmd = new CvsCommandGeneric(workingDir, new String[] {"-f", "update"});
		CommandLine.executeCommandLine(cmd, monitor);
	}
	
	public void tag(File workingDir, String tag, IProgressMonitor monitor) throws ScmCommunicationException
	{
		CvsCommandGeneric cmd = new CvsCommandGeneric(workingDir, new String[] {"-f", "tag", tag});
		CommandLine.executeCommandLine(cmd, monitor);
	}
	
	public void init(File initDir, IProgressMonitor monitor) throws ScmCommunicationException
	{
		// The same directory is the working directory and also, by absolute path, the repository
		// root that init sets up.
		CvsCommandGeneric cmd = new CvsCommandGeneric(initDir, new String[] {"-f", "-d", initDir.getAbsolutePath(), "init"});
		CommandLine.executeCommandLine(cmd, monitor);
	}
	
}
