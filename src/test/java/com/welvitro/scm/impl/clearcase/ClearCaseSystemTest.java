/*
 * Drives ClearCaseSystem against the script at stubs/cleartool/cleartool, reached through a
 * symlink in each test's temp folder. setUp makes a view there, checks in two versions of vob/a.c
 * (/main/1 "one" with comment "first", /main/2 "two" with comment "second") and builds a
 * ClearCaseClientConfiguration from ScmOptions naming the link and the view. The cleartool helper
 * runs the same link directly and fails the test on a nonzero exit. Tests cover the displayed
 * configuration, checkouts, versions and history, activities, changesets, uncontrolled paths and
 * zero-version names.
 */
package com.welvitro.scm.impl.clearcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the ClearCase system against the cleartool stand-in (stubs/cleartool), linked into a fresh
 * folder so that its data folder is fresh too.
 */
public class ClearCaseSystemTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String USER = System.getProperty( "user.name" );
	private final NullProgressMonitor monitor = new NullProgressMonitor();
	private File view;
	private File file;
	private ClearCaseClientConfiguration config;

	@Before
	public void setUp() throws Exception
	{
		// The target is resolved against the working directory, so the tests must run from the
		// project root on a system that allows symlinks.
		Files.createSymbolicLink( new File( tmp.getRoot(), "cleartool" ).toPath(), new File( "stubs/cleartool/cleartool" ).getAbsoluteFile().toPath() );
		view = tmp.newFolder( "view" );
		// The tag and the host in the storage path are what configurationShowsTheView expects to
		// see displayed.
		cleartool( "mkview", "-tag", "dev_view", "-vws", "/net/buildhost/views/dev_view.vws", view.getPath() );
		file = new File( view, "vob/a.c" );
		checkin( file, "one", "first" );
		checkin( file, "two", "second" );

		ScmOptions options = new ScmOptions();
		options.setClearcaseExe( new File( tmp.getRoot(), "cleartool" ) );
		options.setClearcaseViewDirectory( view );
		// Looked up by token as the product code would; the cast is needed because
		// getClientConfiguration returns the general type.
		config = ( ClearCaseClientConfiguration ) ScmUtils.getScmSystemFromToken( "clearcase" ).getClientConfiguration( options, null, monitor );
	}

	private void cleartool( String... args ) throws Exception
	{
		List<String> command = new ArrayList<String>( Arrays.asList( args ) );
		// The link path goes in front, so the arguments become a full command line.
		command.add( 0, new File( tmp.getRoot(), "cleartool" ).getPath() );
		// inheritIO sends the script's output to the test console; waitFor blocks until it ends
		// and returns the exit code.
		assertEquals( 0, new ProcessBuilder( command ).inheritIO().start().waitFor() );
	}

	private void checkin( File file, String content, String comment ) throws Exception
	{
		write( file, content );
		cleartool( "checkin", "-c", comment, file.getPath() );
	}

	private static void write( File file, String content ) throws Exception
	{
		// Creates the vob folder the first time a file is written there.
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), content.getBytes( StandardCharsets.UTF_8 ) );
	}

	private static String text( byte[] content )
	{
		return new String( content, StandardCharsets.UTF_8 );
	}

	@Test
	public void configurationShowsTheView() throws Exception
	{
		assertSame( ClearCaseSystem.INSTANCE, config.getScmSystem() );
		// The view is active, so lsview marks it with "*".
		assertEquals( "View=dev_view Host=buildhost", config.getDisplayableConfiguration() );
	}

	@Test
	public void modifiedFilesAreTheCheckouts() throws Exception
	{
		// Checked out and then edited; the private file, never checked in, must not be listed.
		cleartool( "checkout", file.getPath() );
		write( file, "three" );
		write( new File( view, "vob/private.c" ), "not an element" );

		List<IScmLocalCheckout> checkouts = config.getModifiedFiles( view, monitor );
		assertEquals( 1, checkouts.size() );
		IScmLocalCheckout checkout = checkouts.get( 0 );
		assertEquals( file.getCanonicalFile(), checkout.getLocalPath() );
		// The depot path is the element path inside the view, starting at /vob.
		assertEquals( "/vob/a.c", checkout.getDepotPath( monitor ) );
		assertTrue( checkout.isLocallyModified( monitor ) );
		assertEquals( "three", text( checkout.getLocalContent( 100, monitor ) ) );
		IScmVersion base = checkout.getBaseVersion( monitor );
		// The base is the last checked-in version, /main/2, not the local edit.
		assertEquals( "/main/2", base.getVersion() );
		assertEquals( "two", text( base.getContent( 100, monitor ) ) );
	}

	@Test
	public void versionByPathAndName() throws Exception
	{
		// A third version makes /main/2 no longer the latest.
		checkin( file, "three", "third" );
		IScmVersion version = config.getVersion( new Tuple<String>( file.getPath(), "/main/2" ), monitor );
		assertEquals( "two", text( version.getContent( 100, monitor ) ) );
		IScmCommitInfo info = version.getCommitInfo( monitor );
		assertEquals( USER, info.getAuthor() );
		assertEquals( "second", info.getComment() );
		assertNotNull( info.getDate() );
		// The walk ends at /main/0, which is not listed.
		List<IScmVersion> history = version.getHistory( 10, monitor );
		// Two entries, with /main/1 at index 1 as the step back from /main/2.
		assertEquals( 2, history.size() );
		assertEquals( "/main/1", history.get( 1 ).getVersion() );
		assertEquals( "first", history.get( 1 ).getCommitInfo( monitor ).getComment() );

		// LATEST is resolved to the real version number, /main/3 after the extra checkin.
		assertEquals( "/main/3", config.getVersion( new Tuple<String>( file.getPath(), "/main/LATEST" ), monitor ).getVersion() );
	}

	@Test
	public void activityIsAChangelist() throws Exception
	{
		checkin( file, "three", "third" );
		// The activity holds two versions of the same file, newest first.
		cleartool( "mkactivity", "-headline", "Backport of a.c@@/main/2", "act1", file.getPath() + "@@/main/3", file.getPath() + "@@/main/2" );

		IScmChangelist activity = config.getChangelist( "act1", monitor );
		assertEquals( "act1", activity.getId() );
		assertEquals( "Backport of a.c@@/main/2", activity.getCommitInfo().getComment() );
		assertEquals( USER, activity.getCommitInfo().getAuthor() );
		assertNotNull( activity.getCommitInfo().getDate() );
		// One change per file: from before its oldest version in the activity to its newest.
		List<IScmVersion> versions = activity.getVersions( monitor );
		// Both versions fold into one change, whose newer side is /main/3 and whose older side,
		// one history step back, is /main/1, the version before the oldest in the activity.
		assertEquals( 1, versions.size() );
		assertEquals( "/main/3", versions.get( 0 ).getVersion() );
		assertEquals( "/main/1", versions.get( 0 ).getHistory( 2, monitor ).get( 1 ).getVersion() );
	}

	@Test
	public void changesetByNamesAndActivity() throws Exception
	{
		// gone.c gets two versions and is then removed from disk, so the changeset must treat it
		// as deleted.
		File deleted = new File( view, "vob/gone.c" );
		checkin( deleted, "g1", "gone one" );
		checkin( deleted, "g2", "gone two" );
		Files.delete( deleted.toPath() );
		// act2 holds only /main/2 of a.c and is added to the changeset at the end.
		cleartool( "mkactivity", "act2", file.getPath() + "@@/main/2" );

		ScmChangeset changeset = new ScmChangeset();
		// With a null older name, /main/2 is paired with the version before it, /main/1.
		changeset.addVersionsByName( config, file.getPath(), "/main/2", null, monitor );
		// The test expects this call to add no change, since the count stays at two.
		changeset.addVersionsByNameInClearCase( config, file.getPath(), "/main/1", "/main/1", false, false, monitor );
		// This adds the deleted file as the second change, with newer side /vob/gone.c in the
		// DELETING state.
		changeset.addVersionsByNameInClearCase( config, deleted.getPath(), "/main/2", "/main/1", true, true, monitor );
		assertEquals( 2, changeset.getNumVersions() );
		assertEquals( "/main/1", changeset.getOlderVersions().get( 0 ).getVersion() );
		assertEquals( "/main/2", changeset.getNewerVersions().get( 0 ).getVersion() );
		IScmVersion gone = changeset.getNewerVersions().get( 1 );
		assertEquals( "/vob/gone.c", gone.getDepotPath() );
		assertEquals( IScmCommitInfo.State.DELETING, gone.getCommitInfo( monitor ).getState() );
		// Every version was checked in by the same user, so one author is expected.
		assertEquals( Collections.singleton( USER ), changeset.getAuthors() );
		assertEquals( "second", changeset.describeComents( null ) );
		assertEquals( 1, changeset.getDates().size() );

		// The same a.c change comes in again through act2 and is counted again, raising the total
		// to three.
		changeset.addAtomicChanges( Collections.singletonList( config.getChangelist( "act2", monitor ) ), monitor );
		assertEquals( 3, changeset.getNumVersions() );
		assertEquals( "/main/1", changeset.getOlderVersions().get( 2 ).getVersion() );
	}

	@Test
	public void uncontrolledFileAndPathOutsideAnyView() throws Exception
	{
		File privateFile = new File( view, "vob/private.c" );
		write( privateFile, "not an element" );
		// A file that is not an element has no local checkout, and asking the changeset for it
		// throws ScmUncontrolledFileException.
		assertNull( config.getLocalCheckout( privateFile, monitor ) );
		try
		{
			new ScmChangeset().addVersionsByName( config, privateFile.getPath(), "local", null, monitor );
			fail();
		}
		catch ( ScmUncontrolledFileException e )
		{
			// expected
		}

		File outside = tmp.newFile( "outside.c" );
		try
		{
			config.getVersion( new Tuple<String>( outside.getPath(), "/main/1" ), monitor );
			fail();
		}
		catch ( ScmCommunicationException e )
		{
			// A path outside every view fails with a message that mentions the view.
			assertTrue( e.getMessage(), e.getMessage().contains( "view" ) );
		}
	}

	@Test
	public void zeroVersionKeepsTheSeparator() throws Exception
	{
		// The last segment becomes 0 and the separator style is kept: a branch number is replaced,
		// and so is a checked-out marker such as CHECKEDOUT.12.
		assertEquals( "/main/dev/0", new ClearCaseVersion( "/main/dev/3" ).getZeroVersion() );
		assertEquals( "\\main\\0", new ClearCaseVersion( "\\main\\CHECKEDOUT.12" ).getZeroVersion() );
	}
}
