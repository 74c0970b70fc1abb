/*
 * Loads the global and per-SCM options from the config files, resolves the SCM system named by the
 * scm option, and prints that system's client configuration and the modified files under the
 * working directory. With a changelist id it also prints that changelist's commit info and
 * versions, then prints the summary of a ScmChangeset built from it. Each step needs the one
 * before: the system comes from the options, the configuration from the system, and every query
 * from the configuration, all sharing one progress monitor.
 */
package com.welvitro.example;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.IScmOptions;
import com.welvitro.collections.Pair;
import com.welvitro.progress.CommandLineProgressMonitor;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Shows how the library is used: it loads the options from the config files, takes the system
 * named by the "scm" option and prints its configuration and the modified files of the current
 * directory. Given a changelist id, it also prints that changelist and the changeset built from
 * it.
 *
 * <pre>ScmExample [changelist-id]</pre>
 */
public class ScmExample {

    /**
     * Any exception from show becomes a printed stack trace and exit status 1; a normal run exits
     * with 0.
     */
    public static void main(String[] args) {
        int status = 0;
        try {
            show(args);
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        // The idle worker threads of the command runners would keep the program alive a minute.
        System.exit(status);
    }

    /**
     * Throws IllegalArgumentException when the scm token names no system or the system yields no
     * client configuration; failures inside the library calls propagate to main unchanged.
     */
    private static void show(String[] args) throws Exception {
        Pair<IGlobalOptions, IScmOptions> options = ConfigUtils.loadConfigFiles();
        IScmSystem system = ScmUtils.getScmSystemFromToken(options.getB().getScm());
        if (system == null) {
            throw new IllegalArgumentException("Unknown scm option '" + options.getB().getScm() + "'; set e.g. scm=git");
        }
        IProgressMonitor monitor = CommandLineProgressMonitor.getInstance(options.getA());
        IScmClientConfiguration config = system.getClientConfiguration(options.getB(), null, monitor);
        if (config == null) {
            throw new IllegalArgumentException(system.getName() + " has no client configuration here");
        }
        System.out.println(system.getName() + ": " + config.getDisplayableConfiguration());

        // The currentDirectory option wins; only when it is unset does the default working
        // directory from PathUtils apply.
        File directory = options.getB().getCurrentDirectory() != null
                ? options.getB().getCurrentDirectory() : PathUtils.getDefaultWorkingDirectory();
        System.out.println("Modified files in " + directory + ":");
        // The base version may be null, so "(none)" is printed instead of dereferencing it.
        for (IScmLocalCheckout checkout : config.getModifiedFiles(directory, monitor)) {
            IScmVersion base = checkout.getBaseVersion(monitor);
            System.out.println("  " + checkout.getState(monitor) + " " + checkout.getDepotPath(monitor)
                    + " base " + (base == null ? "(none)" : base.getVersion()));
        }

        // Only the first argument is read; any further arguments are ignored.
        if (args.length > 0) {
            IScmChangelist changelist = config.getChangelist(args[0], monitor);
            IScmCommitInfo info = changelist.getCommitInfo();
            System.out.println("Changelist " + changelist.getId() + " by " + info.getAuthor() + " on " + info.getDate()
                    + ": " + info.getComment());
            for (IScmVersion version : changelist.getVersions(monitor)) {
                System.out.println("  " + version.getCommitInfo(monitor).getState() + " " + version.getDepotPath()
                        + " " + version.getVersion());
            }

            // The changeset starts empty and receives only this changelist, so its version count,
            // authors and most recent date describe that changelist alone.
            ScmChangeset changeset = new ScmChangeset();
            changeset.addAtomicChange(changelist, monitor);
            System.out.println("Changeset: " + changeset.getNumVersions() + " versions by " + changeset.describeAuthors()
                    + " on " + changeset.getMostRecentDate() + ": " + changeset.describeComents(null));
        }
    }
}
