package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Settings for a ClearCase view: the cleartool executable and the view directory. Commands that
 * are about the view as a whole run in the view directory, or in the current directory when none
 * is given.
 */
public class ClearCaseClientConfiguration implements IScmClientConfiguration
{
	private final String cleartoolExe;
	private final File viewDirectory;
	private final ClearCaseViewRoot viewRoot = new ClearCaseViewRoot();

	/**
	 * Uses "cleartool" from the PATH, in the current directory.
	 */
	public ClearCaseClientConfiguration()
	{
		this( null, null );
	}

	/**
	 * @param cleartoolExe the cleartool executable, or null for "cleartool" on the PATH
	 * @param viewDirectory a directory in the view, or null for the current directory
	 */
	ClearCaseClientConfiguration( File cleartoolExe, File viewDirectory )
	{
		this.cleartoolExe = cleartoolExe == null ? "cleartool" : cleartoolExe.getPath();
		this.viewDirectory = viewDirectory;
	}

	public ClearCaseSystem getScmSystem()
	{
		return ClearCaseSystem.INSTANCE;
	}

	String getCleartoolExe()
	{
		return cleartoolExe;
	}

	/**
	 * @return "View=tag Host=host" of the view, or the error cleartool gave
	 */
	public String getDisplayableConfiguration()
	{
		try
		{
			ClearCaseCommandLsview lsview = getView( viewDirectory );
			return "View=" + lsview.getCurrentView() + " Host=" + lsview.getHost();
		}
		catch ( ScmCommunicationException e )
		{
			return e.getMessage();
		}
	}

	/**
	 * The view tag and host of the view that holds the checkout or version, else of the view
	 * directory.
	 */
	public IScmConnectionParameters getServerConfiguration( IScmLocalCheckout checkout, IScmVersion version, IScmChangelist changelist ) throws ScmCommunicationException
	{
		File path = checkout != null ? checkout.getLocalPath() : version != null ? version.getLocalPath() : viewDirectory;
		ClearCaseCommandLsview lsview = getView( path );
		return new ScmConnectionParameters( lsview.getCurrentView(), lsview.getHost() );
	}

	private ClearCaseCommandLsview getView( File path ) throws ScmCommunicationException
	{
		ClearCaseCommandLsview lsview = new ClearCaseCommandLsview( this, path );
		CommandLine.executeCommandLine( lsview, new NullProgressMonitor() );
		return lsview;
	}

	public void logStatus( IProgressMonitor monitor )
	{
		ScmUtils.getLog().debug( "ClearCase: " + cleartoolExe + ", " + getDisplayableConfiguration() );
	}

	public String getUserName()
	{
		return SystemUtils.USER_NAME;
	}

	/**
	 * @return the UCM activity of that name, or null if cleartool lists none
	 */
	public ClearCaseActivity getChangelist( String id, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		ClearCaseCommandGetActivity lsact = new ClearCaseCommandGetActivity( this, new String[]{ id } );
		CommandLine.executeCommandLine( lsact, monitor );
		if ( lsact.getActivities().length == 0 )
			return null;
		ClearCaseActivity activity = lsact.getActivities()[ 0 ];
		activity.setClientConfiguration( this );
		return activity;
	}

	public IScmChangelist[] getLocalChangelists( IProgressMonitor monitor )
	{
		return null;
	}

	/**
	 * @return the checkout, or null when the file is not a VOB element
	 */
	public ClearCaseLocalCheckout getLocalCheckout( File file, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		ClearCaseLocalCheckout checkout = ClearCaseScmVersion.getLocalCheckoutFromPath( this, file, monitor );
		return checkout.getState( monitor ) == IScmCommitInfo.State.UNCONTROLLED ? null : checkout;
	}

	/**
	 * @return the files checked out under the directory
	 */
	public List<IScmLocalCheckout> getModifiedFiles( File directory, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		monitor.beginTask( "Querying ClearCase checkouts", 2 );
		List<File> files = ClearCaseCommandLsCo.getModifiedFiles( this, directory, new SubProgressMonitor( monitor, 1 ) );
		IProgressMonitor filesMonitor = new SubProgressMonitor( monitor, 1 );
		filesMonitor.beginTask( "Querying versions of checkouts", files.size() );
		List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>( files.size() );
		for ( File file : files )
		{
			checkouts.add( ClearCaseScmVersion.getLocalCheckoutFromPath( this, file, new SubProgressMonitor( filesMonitor, 1 ) ) );
		}
		filesMonitor.done();
		monitor.done();
		return checkouts;
	}

	/**
	 * @param spec the local path and the version, which may be a LATEST selector
	 */
	public ClearCaseScmVersion getVersion( Tuple<String> spec, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return ClearCaseScmVersion.getScmVersionFromPath( this, new File( spec.get( 0 ) ), spec.get( 1 ), monitor );
	}

	public String getServerPath( String localPath, IProgressMonitor monitor ) throws ScmCommunicationException
	{
		return viewRoot.getServerPath( this, localPath, monitor );
	}

	/**
	 * @return the default deliver target of the view's UCM stream, or null if it has none
	 */
	public String getDefaultDeliverStream( IProgressMonitor monitor ) throws ScmCommunicationException
	{
		ClearCaseCommandLsstream lsstream = new ClearCaseCommandLsstream( this, viewDirectory );
		CommandLine.executeCommandLine( lsstream, monitor );
		return lsstream.getDefaultDeliverStream();
	}
}
