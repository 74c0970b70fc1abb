/*
 * Models one entry of Subversion status output: a status code, two flag characters, the local file
 * and an optional revision. getPathState turns an entry into an IPathState whose URL is relative
 * to a working copy, and wraps unversioned entries in AddingPathState when autoAdd is set;
 * getPathStates does the same for a whole array. The nested StatusCode enum maps the textual
 * status attribute to a code and decides which codes count as modifications. StatusPathState pairs
 * an entry with its URL and resolves its commit state and info through SubversionSystem and the
 * client configuration.
 */
package com.welvitro.scm.impl.subversion;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.util.DeepObject;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

public class StatusEntry
{
   public static final StatusEntry[] EMPTY_ARRAY = new StatusEntry[0];

   public static final Predicate<StatusEntry> UNVERSIONED_PREDICATE =
      new Predicate<StatusEntry>()
      {
         public boolean apply( StatusEntry statusEntry )
         {
            return statusEntry.statusCode == StatusCode.UNVERSIONED;
         }
      };

   public final StatusCode statusCode;
   /**
    * Raw flag characters: '+' marks addition with history and 'S' a switched path, as tested by
    * isAdditionWithHistory and isSwitched.
    */
   public final char additionWithHistory;
   public final char switchedCode;
   public final File file;
   /**
    * May be null, as createUnversioned shows.
    */
   public final String revision;

   public static final Function<StatusEntry, File> TO_FILE_FUNCTION =
      new Function<StatusEntry, File>()
      {
         public File apply( StatusEntry statusEntry )
         {
            return statusEntry.file;
         }
      };

   public StatusEntry(StatusCode statusCode, char additionWithHistory, char switchedCode, File file,
      String revision)
      throws IllegalArgumentException
   {
      Validate.notNull( statusCode, "Parameter 'statusCode' must not be null" );
      // The char checks reject only the NUL character, so a blank ' ' passes, which
      // createUnversioned relies on.
      Validate.isTrue( additionWithHistory > 0, "Parameter 'additionWithHistory' must be > 0.  It was: ", additionWithHistory );
      Validate.isTrue( switchedCode > 0, "Parameter 'switched' must be > 0. It was: ", switchedCode );
      Validate.notNull( file, "Parameter 'file' must not be null" );
      this.revision = revision;
      this.statusCode = statusCode;
      this.additionWithHistory = additionWithHistory;
      this.switchedCode = switchedCode;
      this.file = file;
   }

   @Override
   public boolean equals( Object other )
   {
      // Reflection covers every field, so entries are equal only when code, both flags, file and
      // revision all match.
      return EqualsBuilder.reflectionEquals( this, other );
   }

   @Override
   public int hashCode()
   {
      return HashCodeBuilder.reflectionHashCode( this );
   }

   @Override
   public String toString()
   {
      return ReflectionToStringBuilder.toString( this, ToStringStyle.MULTI_LINE_STYLE );
   }

   public boolean isDirectory()
   {
      return file.isDirectory();
   }

   public boolean isAdditionWithHistory()
   {
      return additionWithHistory == '+';
   }

   public boolean isSwitched()
   {
      return switchedCode == 'S';
   }

   public IScmCommitInfo.State getState()
   {
      return SubversionSystem.getStateFromSubversion( getStatusCodeChar() );
   }

   public IPathState getPathState( File parentWorkingCopy,
      String workingCopyRelativeUrl,
      boolean autoAdd )
   {
      // Throws IllegalArgumentException unless the file lies under parentWorkingCopy, so the
      // relative path computed next is meaningful.
      Validate.isTrue( PathUtils.isParentPath( parentWorkingCopy, file, true, false ),
         "Parameter 'parentWorkingCopy' is not a parent of this StatusEntry (" + file + "). It was: ",
         parentWorkingCopy );

      String parentRelativePath = PathUtils.getRelativePath( parentWorkingCopy, file, false );
      String parentRelativeUrl = SubversionSystem.toRelativeUrl( parentRelativePath );
      // The file's path below the parent, converted to URL form, is appended to
      // workingCopyRelativeUrl with '/' between them.
      String wcRelativeUrl = PathUtils.joinPaths( workingCopyRelativeUrl, parentRelativeUrl, '/' );
      IPathState pathState = new StatusPathState( this, wcRelativeUrl );
      // Only UNVERSIONED entries are wrapped, and only with autoAdd; every other code keeps the
      // plain StatusPathState.
      if( autoAdd && statusCode == StatusCode.UNVERSIONED )
         pathState = new AddingPathState( pathState );

      return pathState;
   }

   public boolean isDotSvnDirectory()
   {
      return isDirectory() && file.getName().equals( ".svn" );
   }

   /**
    * Results keep the order of statusEntries; one entry outside parentWorkingCopy aborts the whole
    * call with the exception from getPathState.
    */
   public static Iterable<IPathState> getPathStates( File parentWorkingCopy, String workingCopyRelativeUrl,
      boolean autoAdd,
      StatusEntry[] statusEntries )
   {
      List<IPathState> pathStates = Lists.newArrayListWithExpectedSize( statusEntries.length );
      for( StatusEntry statusEntry : statusEntries )
         pathStates.add( statusEntry.getPathState( parentWorkingCopy, workingCopyRelativeUrl, autoAdd ) );
      return pathStates;
   }

   private char getStatusCodeChar()
   {
      return statusCode.charValue;
   }

   static StatusEntry createUnversioned( File file )
   {
      // Blank flags mean neither addition with history nor switched, and no revision is known.
      return new StatusEntry( StatusCode.UNVERSIONED, ' ', ' ', file, null );
   }

   /**
    * Character codes are not unique: INCOMPLETE and MISSING share '!', NONE and NORMAL share ' ',
    * so fromAttribute looks codes up by their string value instead.
    */
   public static enum StatusCode
   {
      ADDED( 'A', "added" ),
      CONFLICTED( 'C', "conflicted" ),
      DELETED( 'D', "deleted" ),
      EXTERNAL( 'X', "external" ),
      IGNORED( 'I', "ignored" ),
      INCOMPLETE( '!', "incomplete" ),
      MERGED( 'G', "merged" ),
      MISSING( '!', "missing" ),
      MODIFIED( 'M', "modified" ),
      NONE( ' ', "none" ),
      NORMAL( ' ', "normal" ),
      OBSTRUCTED( '~', "obstructed" ),
      REPLACED( 'R', "replaced" ),
      UNVERSIONED( '?', "unversioned" );

      private final char charValue;
      private final String stringValue;

      private StatusCode( char charValue, String stringValue )
      {
         this.charValue = charValue;
         this.stringValue = stringValue;
      }

      public boolean isModified( boolean autoAdd )
      {
         // A code counts as modified when outside UNMODIFIED_STATUSES, and UNVERSIONED is the one
         // listed code that flips with autoAdd: ADDED gives true either way, UNVERSIONED gives
         // true only with autoAdd, MISSING gives false.
         return !UNMODIFIED_STATUSES.contains( this ) || ( autoAdd && this == UNVERSIONED );
      }

      public static StatusCode fromAttribute( String value )
      {
         for( StatusCode code : values() )
         {
            if( code.stringValue.equals( value ) )
               return code;
         }

         // Matching is case-sensitive; null or any other unlisted string ends here.
         throw new IllegalArgumentException( "Unrecognized status string: " + value );
      }

      private static final Set<StatusCode> UNMODIFIED_STATUSES =
         Collections.unmodifiableSet( EnumSet.of( NONE, NORMAL, IGNORED, UNVERSIONED, MISSING, INCOMPLETE ) );
   }

   public static class StatusPathState extends DeepObject implements IPathState
   {
      public final StatusEntry statusEntry;
      public final String relativeUrl;

      public StatusPathState( StatusEntry statusEntry, String relativeUrl )
      {
         this.statusEntry = statusEntry;
         this.relativeUrl = relativeUrl;
      }

      public String getRelativeUrl()
      {
         return relativeUrl;
      }

      public IScmCommitInfo.State getState()
      {
         return SubversionSystem.getStateFromSubversion( statusEntry.getStatusCodeChar() );
      }

      public boolean isAdditionWithHistory()
      {
         return statusEntry.additionWithHistory == '+';
      }

      public Info getInfo( SubversionClientConfiguration clientConfig, IProgressMonitor monitor )
         throws SubversionNotWorkingCopyException, ScmCommunicationException
      {
         // Asks for info on a one-element list and returns its first result.
         return clientConfig.getInfos( Collections.singletonList( statusEntry ), monitor ).get( 0 );
      }

      public IPathState.NodeKind getKind()
      {
         return null;
      }
   }
}
