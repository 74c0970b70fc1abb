/*
 * Runs a recursive svn list with XML output and collects one entry per listed name, pairing each
 * name with the kind attribute of its enclosing entry element. The results list is rebuilt at the
 * start of every parsed document, so getResults reflects the last run and is null before any.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineBinary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubversionCommandList extends SubversionCommandWithTarget implements IScmCommandLineBinary {
	private List<ListEntry> results;

	public SubversionCommandList(File svnExe, String username, String password, String clientCertPass, String url, String pegRevision) {
		super(svnExe, username, password, clientCertPass, url, pegRevision);
	}

	/**
	 * Credentials sit between the subcommand and the flags; the capacity of 3 is only a starting
	 * size.
	 */
	@Override
	protected List<String> getOptions() {
		List<String> args = new ArrayList<String>(3);
		args.add("list");
		appendLoginCredentials( args );
		args.add("--xml");
		args.add("--recursive");
		return args;
	}

	public List<ListEntry> getResults() {
		return results;
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		processAsXml(stdout, getHandler(monitor));
	}

	private DefaultHandler getHandler(IProgressMonitor monitor) {
		return new TextNodeBuildingDefaultHandler()
		{
			private String kind;
			private String path;

			@Override
			public void startDocument() {
				// A fresh list per document keeps results from an earlier run from mixing into
				// this one.
				results = new ArrayList<ListEntry>();
			}

			@Override
			public void innerStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if( "entry".equals(qName) )
				{
					// Remembered until the entry's name element ends, when it is paired with that
					// name.
					kind = attributes.getValue("kind");
				}
				if( "list".equals(qName) )
				{
					path = attributes.getValue("path");
				}
			}

			@Override
			protected void innerEndElement(String uri, String localName, String qName) throws SAXException {
				// An unknown or missing kind makes toNodeKind throw, which aborts the whole parse.
				if (qName.equals("name")) {
					ListEntry entry = new ListEntry( getLastTextNode(),
													 SubversionCommand.toNodeKind( kind ) );
					results.add( entry );
				}
			}

		};
	}
}
