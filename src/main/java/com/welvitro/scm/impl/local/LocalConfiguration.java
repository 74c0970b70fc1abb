/*
 * Compares a "before" directory tree with an "after" tree to report which files were added,
 * deleted or changed, without a real SCM behind it. Each after-tree path is turned into a path
 * relative to the after root, and that relative path is resolved under the before root to find its
 * counterpart. updateFileInfo classifies one file. doGetModifiedFiles walks both trees with one
 * explicit stack: first the before tree, to find deletions and content changes, then the after
 * tree, to find additions. getSynchedVersion hands back the before counterpart as the file's base
 * copy.
 */
package com.welvitro.scm.impl.local;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.filebased.FileBasedConfiguration;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The before and after roots come from the superclass through getBefore and getAfter, and every
 * method here reads them fresh on each call.
 */
public class LocalConfiguration extends FileBasedConfiguration
{
    public LocalConfiguration(File before, File after, boolean relative)
    {
        super(before, after, relative);
    }

    /**
     * Sets spec.state only for files under the after root; any other file keeps the state it came
     * in with. If the file exists in neither tree, the state is also left untouched.
     */
    @Override
    public void updateFileInfo(FileSpec spec, IProgressMonitor monitor) throws ScmCommunicationException
    {
        final File beforeDirectory = getBefore();
        final File afterDirectory = getAfter();
        final File afterFile = spec.file;
        if (PathUtils.isParentPath(afterDirectory, afterFile, true))
        {
            final String relative = PathUtils.getRelativePath(afterDirectory, afterFile);
            File beforeFile = new File(beforeDirectory, relative);
            // The existence of the two files picks the case: missing before means ADDING, missing
            // after means DELETING, and both present leads to a content comparison.
            if (!beforeFile.exists())
            {
                if (afterFile.exists())
                {
                    spec.state = IScmCommitInfo.State.ADDING;
                }
            }
            else if (!afterFile.exists())
            {
                if (beforeFile.exists())
                {
                    spec.state = IScmCommitInfo.State.DELETING;
                }
            }
            else
            {
                try
                {
                    // Identical content is reported as UNCONTROLLED and differing content as
                    // CONTROLLED. A comparison failure is rethrown unchecked here, whereas
                    // doGetModifiedFiles only logs it and moves on.
                    if (FileUtils.contentEquals(beforeFile, afterFile))
                    {
                        spec.state = IScmCommitInfo.State.UNCONTROLLED;
                    }
                    else
                    {
                        spec.state = IScmCommitInfo.State.CONTROLLED;
                    }
                }
                catch (IOException | IllegalArgumentException e)
                {
                    log.debug("Exception comparing file content: ", e);
                    throw new RuntimeException("Exception comparing file content: ", e);
                }
            }
        }

    }

    /**
     * Returns NO_FILES when the directory lies outside the after root. Otherwise the progress
     * budget of 100 is split 50/50 between the before walk and the after walk. Only files become
     * FileSpecs, so directories, including empty ones, are never reported themselves.
     */
    @Override
    public FileSpec[] doGetModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException
    {
        final File beforeDirectory = getBefore();
        final File afterDirectory = getAfter();
        log.info("Scanning directories for changes...");
        if (!PathUtils.isParentPath(afterDirectory, directory, true))
        {
            log.error("getModifiedFiles: directory not in configured after path\n  directory: "
                             + directory.getAbsolutePath() + "; after path: " + afterDirectory.getAbsolutePath());
            return NO_FILES;
        }

        monitor.beginTask("Getting modified files", 100);

        // Scanning a subdirectory restricts both walks to it. For example, after/src gives the
        // relative path src, so before/src and after/src become the two start points.
        String relative = PathUtils.getRelativePath(afterDirectory.getAbsolutePath(), directory.getAbsolutePath());
        File beforeStart = new File(beforeDirectory, relative);
        File afterStart = new File(afterDirectory, relative);

        // Keeps results in the order they are found.
        LinkedHashSet<FileSpec> results = new LinkedHashSet<FileSpec>();

        IProgressMonitor beforeMonitor = new SubProgressMonitor(monitor, 50);
        beforeMonitor.beginTask("Walking before directory for changed and deleted files", IProgressMonitor.UNKNOWN);

        // Depth-first traversal without recursion. The stack is empty when the first loop ends, so
        // the after walk reuses it.
        Stack<File> directoriesRemaining = new Stack<File>();
        directoriesRemaining.push(beforeStart);
        while (!directoriesRemaining.isEmpty())
        {
            File currentBefore = directoriesRemaining.pop();
            // Mirrors the current before directory into the after tree, e.g. before/src/a maps to
            // after/src/a.
            File currentAfter = new File(afterStart, PathUtils.getRelativePath(beforeStart, currentBefore));
            beforeMonitor.subTask("Scanning " + currentBefore.getPath());
            // When the mirrored directory is gone, every file beneath it is a deletion. Its
            // subdirectories are still pushed, and each of them will also find no mirror.
            if (!currentAfter.exists())
            {
                File [] files = currentBefore.listFiles();
                if (files != null)
                {
                    for (File file : files)
                    {
                        if (file.isDirectory())
                        {
                            directoriesRemaining.push(file);
                            continue;
                        }

                        // Deletions carry the after-tree path even though that file does not
                        // exist, so every reported path is in after-tree coordinates.
                        File afterFile = new File(currentAfter, file.getName());
                        FileSpec fileSpec = new FileSpec(afterFile, IScmCommitInfo.State.DELETING);
                        results.add(fileSpec);
                    }
                }
            }
            else
            {
                File[] files = currentBefore.listFiles();
                if (files != null)
                {
                    for (File beforeFile : files)
                    {
                        if (beforeFile.isDirectory())
                        {
                            directoriesRemaining.push(beforeFile);
                            continue;
                        }

                        File afterFile = new File(currentAfter, beforeFile.getName());
                        if (!afterFile.exists())
                        {
                            FileSpec fileSpec = new FileSpec(afterFile, IScmCommitInfo.State.DELETING);
                            results.add(fileSpec);
                        }
                        else
                        {
                            try
                            {
                                // Only files whose content differs are recorded; unchanged files
                                // are omitted from the result.
                                if (!FileUtils.contentEquals(beforeFile, afterFile))
                                {
                                    FileSpec fileSpec = new FileSpec(afterFile, IScmCommitInfo.State.CONTROLLED);
                                    results.add(fileSpec);
                                }
                            }
                            catch (IOException | IllegalArgumentException e)
                            {
                                // A failed comparison skips just that file and the walk continues.
                                log.error("Could not compare files: " + beforeFile.getAbsolutePath() + "; "
                                                + afterFile.getAbsolutePath(), e);
                            }
                        }
                    }
                }
            }
            // The total is UNKNOWN, so 10 units per directory only signals activity.
            beforeMonitor.worked(10);
        }

        beforeMonitor.done();

        IProgressMonitor afterMonitor = new SubProgressMonitor(monitor, 50);
        afterMonitor.beginTask("Walking after directory for added files or directories", IProgressMonitor.UNKNOWN);

        // The second pass looks only for additions, because deletions and changes were already
        // found in the first pass.
        directoriesRemaining.push(afterStart);
        while (!directoriesRemaining.isEmpty())
        {
            File currentAfter = directoriesRemaining.pop();
            afterMonitor.subTask("Scanning " + currentAfter.getPath());
            File currentBefore = new File(beforeStart, PathUtils.getRelativePath(afterStart, currentAfter));
            // If the mirrored before directory is missing, every file found beneath it is new.
            if (!currentBefore.exists())
            {
                File[] files = currentAfter.listFiles();
                if (files != null)
                {
                    for (File file : files)
                    {
                        if (file.isDirectory())
                        {
                            directoriesRemaining.push(file);
                            continue;
                        }

                        FileSpec fileSpec = new FileSpec(file, IScmCommitInfo.State.ADDING);
                        results.add(fileSpec);
                    }
                }
            }
            else
            {
                File[] files = currentAfter.listFiles();
                if (files != null)
                {
                    for (File afterFile : files)
                    {
                        if (afterFile.isDirectory())
                        {
                            directoriesRemaining.push(afterFile);
                            continue;
                        }

                        File beforeFile = new File(currentBefore, afterFile.getName());
                        if (!beforeFile.exists())
                        {
                            FileSpec fileSpec = new FileSpec(afterFile, IScmCommitInfo.State.ADDING);
                            results.add(fileSpec);
                        }
                    }
                }
            }
            afterMonitor.worked(10);
        }

        afterMonitor.done();

        return results.toArray(new FileSpec[results.size()]);
    }

    /**
     * Returns the before-tree counterpart only if it exists and is readable. It returns null for a
     * missing or unreadable counterpart, and for any file outside the after root.
     */
    @Override
    public File getSynchedVersion(File scmFile, IProgressMonitor monitor)
    {
        final File beforeDirectory = getBefore();
        final File afterDirectory = getAfter();

        if (PathUtils.isParentPath(afterDirectory, scmFile, true))
        {
            String relativePath = PathUtils.getRelativePath(afterDirectory, scmFile);
            File synchedFile = new File(beforeDirectory, relativePath);
            if (synchedFile.exists() && synchedFile.canRead())
            {
                return synchedFile;
            }
            else
            {
                log.debug("File does not exist or is not readable: " + synchedFile.getAbsolutePath());
            }
        }
        else
        {
            log.debug("File not in search path." + "  Path: " + beforeDirectory.getAbsolutePath() + ";   File: "
                            + scmFile.getAbsolutePath());
        }

        return null;
    }

    @Override
    public IScmSystem getScmSystem()
    {
        // Local comparison has no backing SCM system, so the "none" system is reported.
        return NoneSystem.INSTANCE;
    }

    private static final Log log = LogFactory.getLog(LocalConfiguration.class);
}
