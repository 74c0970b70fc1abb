/*
 * Abstract base for IScmCommandLine implementations that keeps the client configuration and
 * supplies defaults a subclass can override: getStdin, getIOCharset, getWorkingDirectory and
 * getAdditionalEnvironmentVariables all return null, and processStderr turns stderr output into a
 * ScmCommunicationException. Two static helpers write text to a new temp file that is marked for
 * deletion when the JVM exits. They turn any IOException into an unchecked RuntimeException, so
 * callers need no checked-exception handling.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CommandLineBase implements IScmCommandLine
{
	/**
	 * Client configuration.
	 */
	private final IScmClientConfiguration clientConfig;
	
	/**
	 * Constructor.
	 * 
	 * @param	clientConfig	The client configuration.
	 */
	public CommandLineBase(IScmClientConfiguration clientConfig)
	{
		this.clientConfig = clientConfig;
	}
	
	@Override
	public IScmClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}
	
	public String getStdin()
	{
		return null;
	}
	
	public Charset getIOCharset()
	{
		return null;
	}
	
	public File getWorkingDirectory() throws ScmCommunicationException
	{
		return null;
	}
	
	public Map<String, String> getAdditionalEnvironmentVariables()
	{
		return null;
	}
	
	public void processStderr(String[] stderr) throws IOException, ScmCommunicationException
	{
		// Joins the stderr lines with the platform line separator into a single exception message,
		// so a subclass that must tolerate output on stderr has to override this.
		throw new ScmCommunicationException(StringUtils.join(stderr, SystemUtils.LINE_SEPARATOR));
	}
	
	/**
	 * Put the input into a temp file.
	 * 
	 * @param	text	The content to save.
	 * @return	The saved file.
	 */
	protected static File putStringInTempFile(String text) {
		
		try {
			
			// The suffix is used exactly as given, with no dot added, so the file name ends in
			// "tmp" rather than ".tmp".
			File tempFile = File.createTempFile("ccollab-scmcommand", "tmp");
			// A null encoding makes commons-io write with the platform default charset.
			FileUtils.writeStringToFile(tempFile, text, (String) null);
			
			if (log.isDebugEnabled()) {
				log.debug("created temp file '" + tempFile.getName() + "' with content: " + text);
			}
			
			// The file stays on disk until the JVM exits, so every temp file made during a long
			// run piles up until then.
			tempFile.deleteOnExit();
			
			return tempFile;
			
		} catch (IOException e) {
			
			log.error("Failure putting data in temporary file", e);
			throw new RuntimeException("Failure putting data in temporary file", e);
		}
		
	}

	/**
	 * Put the input into a temp file.
	 * 
	 * @param	contents	The content to save.
	 * @return	The saved file.
	 */
	protected static File putStringsInTempFile(Collection<String> contents) {
		
		try {
			
			File tempFile = File.createTempFile("ccollab-scmcommand", "tmp");
			// Writes each element followed by the platform line ending, using the default charset
			// because the encoding is null.
			FileUtils.writeLines(tempFile, null, contents);
			
			if (log.isDebugEnabled()) {
				log.debug("created temp file '" + tempFile.getName() + "' with content: " + contents);
			}
			
			tempFile.deleteOnExit();
			
			return tempFile;
			
		} catch (IOException e) {
			
			log.error("Failure putting data in temporary file", e);
			throw new RuntimeException("Failure putting data in temporary file", e);
		}
		
	}
	
	/**
	 * A single static logger shared by both helpers; static initialisation sets it before either
	 * helper can run.
	 */
	private final static Log log = LogFactory.getLog(CommandLineBase.class);
}
