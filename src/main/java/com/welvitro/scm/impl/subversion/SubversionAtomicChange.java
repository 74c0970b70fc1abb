/*
 * Presents one Subversion log entry, a committed revision, as an atomic, non-pending changelist
 * whose id is the revision number. getVersions walks the entry's changed paths with progress
 * reporting, building a SubversionRevision for each file and, for added or deleted directories,
 * listing the repository to produce one version per contained file. Instances order by numeric
 * revision through compareTo, while equals and hashCode stay those of Object.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class SubversionAtomicChange implements IScmChangelist
{
   private final LogEntry entry;
   private final SubversionClientConfiguration clientConfig;

   public SubversionAtomicChange(SubversionClientConfiguration clientConfig, LogEntry entry)
   {
      this.clientConfig = clientConfig;
      this.entry = entry;
   }

   public IScmClientConfiguration getClientConfiguration()
   {
      return clientConfig;
   }

   public String getId()
   {
      // Decimal form of the revision; compareTo parses it back to a number.
      return Long.toString(entry.revision);
   }

   public IScmCommitInfo getCommitInfo()
   {
      // A new commit info with UNKNOWN state is built on each call.
      return new LogEntryCommitInfo(entry, IScmCommitInfo.State.UNKNOWN);
   }

   public boolean isAtomic()
   {
      return true;
   }

   public boolean isPending()
   {
      return false;
   }

   public void checkAccessPermission(String user, IProgressMonitor monitor)
      throws ScmAccessControlException
   {
      return;
   }

   public List<IScmVersion> getVersions(IProgressMonitor monitor)
      throws ScmCommunicationException
   {
      List<IScmVersion> versions = new ArrayList<IScmVersion>(entry.paths.length);

      // For each path in the revision
      IteratorWithProgress itr = IteratorWithProgress.getIterator(Arrays.asList(entry.paths),
         "Loading files from revision " + getId(), monitor);

      while (itr.hasNext())
      {
         LogPath path = (LogPath) itr.next();


         // Construct the version
         SubversionRevision version = new SubversionRevision(clientConfig,
                                                             path.getRelativeUrl(),
                                                             entry);

         IProgressMonitor subMonitor = itr.getIterationProgressMonitor();
         // Two units: one for the directory check, one for the repository listing.
         subMonitor.beginTask("Checking if entry is a directory and requires subdirectory entrys to be added", 2);
         if (version.isDirectory(new SubProgressMonitor(subMonitor, 1)))
         {
            // Look up the list of files
            IScmCommitInfo.State directoryState = version.getState();
            String relativeUrl;
            String revision;
            // A deleted directory no longer exists in this revision, so it is listed at its
            // previous URL one revision earlier; a deletion in revision 120 is listed at 119.
            if (directoryState == IScmCommitInfo.State.DELETING)
            {
               relativeUrl = version.getPreviousRelativeUrl();
               revision = Long.toString(entry.revision - 1);
            }
            else if (directoryState == IScmCommitInfo.State.ADDING)
            {
               relativeUrl = version.getRelativeUrl();
               revision = Long.toString(entry.revision);
            }
            else if (directoryState == IScmCommitInfo.State.CONTROLLED)
            {
               // A directory that is neither added nor deleted contributes no versions; in this
               // branch the directory itself is never added.
               continue;
            }
            else
            {
               throw new ScmCommunicationException("Unknown directory state encountered: " + directoryState.toString());
            }
            List<ListEntry> files = clientConfig.getSvnClient().list(
               clientConfig.getAbsoluteUrl(relativeUrl),
               revision,
               new SubProgressMonitor(subMonitor, 1));

            // Only FILE entries become versions, each with its listed url joined under the changed
            // directory's relative URL using '/'.
            for (ListEntry listEntry : files)
            {
               if (listEntry.kind.equals(IPathState.NodeKind.FILE))
               {
                  String url = listEntry.url;

                  url = PathUtils.joinPaths(path.getRelativeUrl(), url, '/');
                  version = new SubversionRevision(clientConfig, url, entry);
                  versions.add(version);
               }
            }
         }
         else
         {
            // Plain files skip the listing, so its unit of work is reported here.
            subMonitor.worked(1);
            // Add the version to the list
            versions.add(version);
         }
         subMonitor.done();
      }
      monitor.done();
      return versions;
   }

   public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor)
   {
      return null;
   }

   public int compareTo(Object x)
   {
      SubversionAtomicChange c = (SubversionAtomicChange) x;
      // Numeric comparison puts revision 9 before 10, which string order would reverse; an id that
      // fails to parse counts as 0.
      return CompareUtils.compare(NumberUtils.parseInteger(getId(), 0),
         NumberUtils.parseInteger(c.getId(), 0));
   }

   public boolean equals(Object x)
   {
      // Delegates to Object, so equality is identity even for two instances of the same revision.
      return super.equals(x);
   }

   public int hashCode()
   {
      return super.hashCode();
   }
}
