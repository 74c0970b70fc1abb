/*
 * Checks the Git system against real git repositories built in a temporary folder.
 * createRepository makes a repository with one commit, and each test adds commits, staged and
 * unstaged changes through the git helper. It then reads those changes back through a
 * GitClientConfiguration made by configure. The git helper fails the test on a nonzero exit and
 * returns trimmed output, so commit returns the new commit's hash. One test runs the example
 * program in a child JVM and checks its printed output.
 */
package com.welvitro.scm.impl.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ICommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.example.ScmExample;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo.State;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.diffsonly.DiffsOnlyConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test works on a fresh repository whose first commit holds a.txt ("a").
 */
public class GitSystemTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final IProgressMonitor monitor = new NullProgressMonitor();
    /**
     * Canonical, so it matches the path string the configuration displays.
     */
    private File repo;
    /**
     * Hash of the commit that adds a.txt, kept for tests that look up base versions and root
     * commits.
     */
    private String first;

    @Before
    public void createRepository() throws Exception {
        repo = temp.newFolder("repo").getCanonicalFile();
        // -b main fixes the initial branch name whatever git's configured default is.
        git("init", "-q", "-b", "main");
        // user.name is stored in the repository's config, where the configuration reads the user
        // name; commit also passes name and email per command.
        git("config", "user.name", "Test User");
        write("a.txt", "a\n");
        first = commit("first");
    }

    @Test
    public void clientConfigurationFromOptions() throws Exception {
        // The origin URL becomes ConfigA and the HEAD commit ConfigB.
        git("remote", "add", "origin", "https://example.invalid/repo.git");
        // The configuration is found from a subfolder, yet it reports the repository folder.
        File sub = new File(repo, "sub");
        sub.mkdir();
        ScmOptions options = new ScmOptions();
        options.setCurrentDirectory(sub);
        IScmClientConfiguration config = ScmUtils.getScmSystemFromToken("git").getClientConfiguration(options, null, monitor);

        assertEquals("GIT_DIR=" + repo, config.getDisplayableConfiguration());
        IScmConnectionParameters server = config.getServerConfiguration(null, null, null);
        assertEquals("https://example.invalid/repo.git", server.getConfigA());
        assertEquals(first, server.getConfigB());
        // Parameters that also carry a commit compare greater than parameters with the URL alone.
        assertTrue(((ScmConnectionParameters) server).compareTo(new ScmConnectionParameters("https://example.invalid/repo.git")) > 0);
        assertEquals("Test User", config.getUserName());

        // With an explicit repository option, the checkout field is that folder.
        options.setGitRepository(repo);
        assertEquals(repo, ((GitClientConfiguration) GitSystem.INSTANCE.getClientConfiguration(options, null, monitor)).checkout);
        // A folder outside any git repository gives null rather than an error.
        assertNull(GitSystem.INSTANCE.getClientConfiguration(temp.newFolder("plain"), options, null, monitor));
    }

    @Test
    public void modifiedFilesFromIndexOrWorkingTree() throws Exception {
        // c.txt has three lines so git can match its rename by content; d.txt is later deleted.
        write("b.txt", "b\n");
        write("c.txt", "rename me\nline 2\nline 3\n");
        write("d.txt", "delete me\n");
        commit("second");
        write("a.txt", "a2\n");
        write("\u00e9.txt", "new\n");
        git("mv", "c.txt", "c2.txt");
        git("rm", "-q", "d.txt");
        // The index now holds a2, the new é.txt, the rename and the deletion; the edits that
        // follow touch only the working tree.
        git("add", "-A");
        write("a.txt", "a3\n");
        write("b.txt", "b2\n");

        // Without skipping the index, changes are read from the index: b.txt's unstaged edit does
        // not appear and a.txt's local content is the staged a2.
        Map<String, IScmLocalCheckout> files = byPath(configure(false).getModifiedFiles(repo, monitor));
        // TreeMap keys are sorted, and é (U+00E9) sorts after every ASCII letter, so it comes
        // last; this also shows non-ASCII paths come back decoded.
        assertEquals("[a.txt, c2.txt, d.txt, \u00e9.txt]", files.keySet().toString());
        assertCheckout(files.get("a.txt"), State.CONTROLLED, "a\n", "a2\n");
        assertCheckout(files.get("c2.txt"), State.CONTROLLED, "rename me\nline 2\nline 3\n", "rename me\nline 2\nline 3\n");
        // A renamed file's base version keeps the old path.
        assertEquals("c.txt", files.get("c2.txt").getBaseVersion(monitor).getDepotPath());
        // The deleted file's local content is an empty array, not null, since text() would throw
        // on null.
        assertCheckout(files.get("d.txt"), State.DELETING, "delete me\n", "");
        assertCheckout(files.get("\u00e9.txt"), State.ADDING, null, "new\n");
        File sub = new File(repo, "sub");
        sub.mkdir();
        // The search is limited to the given folder, so an empty subfolder gives no entries.
        assertTrue(configure(false).getModifiedFiles(sub, monitor).isEmpty());

        // Skipping the index compares against the working tree, so b.txt appears and a.txt's local
        // content is a3.
        files = byPath(configure(true).getModifiedFiles(repo, monitor));
        assertEquals("[a.txt, b.txt, c2.txt, d.txt, \u00e9.txt]", files.keySet().toString());
        assertCheckout(files.get("a.txt"), State.CONTROLLED, "a\n", "a3\n");
        assertCheckout(files.get("\u00e9.txt"), State.ADDING, null, "new\n");
    }

    @Test
    public void localCheckoutOfModifiedUnmodifiedAndUncontrolledFiles() throws Exception {
        write("b.txt", "b\n");
        commit("second");
        write("b.txt", "b2\n");
        git("add", "b.txt");
        write("x.txt", "x\n");
        GitClientConfiguration config = configure(false);

        IScmLocalCheckout modified = config.getLocalCheckout(new File(repo, "b.txt"), monitor);
        assertTrue(modified.isLocallyModified(monitor));
        assertCheckout(modified, State.CONTROLLED, "b\n", "b2\n");
        IScmLocalCheckout unmodified = config.getLocalCheckout(new File(repo, "a.txt"), monitor);
        assertFalse(unmodified.isLocallyModified(monitor));
        assertCheckout(unmodified, State.CONTROLLED, "a\n", "a\n");
        // a.txt is unchanged since the first commit, so its base version belongs to that commit.
        assertEquals(first, unmodified.getBaseVersion(monitor).getCommitInfo(monitor).getAtomicTransactionId());
        // An untracked file gives null.
        assertNull(config.getLocalCheckout(new File(repo, "x.txt"), monitor));
    }

    @Test
    public void localChangelistsAreCommitsNotInUpstream() throws Exception {
        // Cloning gives the branch an upstream, and repo is switched so the helpers then work in
        // the clone.
        File clone = new File(temp.getRoot(), "clone");
        git("clone", "-q", repo.getPath(), clone.getPath());
        repo = clone;
        write("b.txt", "b\n");
        String second = commit("second");
        write("b.txt", "b2\n");
        String third = commit("third");

        List<String> ids = new ArrayList<String>();
        for (IScmChangelist changelist : configure(false).getLocalChangelists(monitor)) {
            ids.add(changelist.getId());
        }
        // Only commits not in the upstream count, newest first; the first commit came from the
        // clone source and is left out.
        assertEquals(Arrays.asList(third, second), ids);
        git("checkout", "-q", "-b", "topic");
        // A new branch has no upstream, which gives null rather than an empty array.
        assertNull(configure(false).getLocalChangelists(monitor));
    }

    @Test
    public void changelistOfCommitAndRootCommit() throws Exception {
        write("a.txt", "a2\n");
        write("b.txt", "b\n");
        // The multi-line message must come back whole, body included.
        String second = commit("second\n\nbody");
        GitClientConfiguration config = configure(false);

        IScmChangelist changelist = config.getChangelist(second, monitor);
        assertEquals(second, changelist.getId());
        assertEquals("Test User", changelist.getCommitInfo().getAuthor());
        assertEquals("second\n\nbody", changelist.getCommitInfo().getComment());
        Map<String, IScmVersion> versions = byPath(changelist.getVersions(monitor));
        // a.txt's two-entry history is this commit's a2, then the first commit's a.
        List<IScmVersion> history = versions.get("a.txt").getHistory(2, monitor);
        assertEquals("a2\n", text(history.get(0).getContent(100, monitor)));
        assertEquals("a\n", text(history.get(1).getContent(100, monitor)));
        assertEquals(first, history.get(1).getCommitInfo(monitor).getAtomicTransactionId());
        // b.txt is new in this commit, so it is ADDING and has no earlier history.
        assertEquals(State.ADDING, versions.get("b.txt").getCommitInfo(monitor).getState());
        assertEquals(1, versions.get("b.txt").getHistory(2, monitor).size());

        // The root commit has no parent; its versions are the files it adds.
        List<IScmVersion> root = config.getChangelist(first, monitor).getVersions(monitor);
        assertEquals(1, root.size());
        assertEquals("a.txt", root.get(0).getDepotPath());
        assertEquals("a\n", text(root.get(0).getContent(100, monitor)));
        // The content was already read once above, yet the next read fails with the executable
        // gone, so each getContent call runs git anew.
        config.gitExe = new File(temp.getRoot(), "no-such-git");
        try {
            root.get(0).getContent(100, monitor);
            fail();
        } catch (CommandLineExeMissingException expected) {
        }

        // Both a well-formed hash with no commit and a range expression must fail with
        // ScmCommunicationException.
        for (String unknown : Arrays.asList("0123456789012345678901234567890123456789", "HEAD..HEAD")) {
            try {
                config.getChangelist(unknown, monitor);
                fail(unknown);
            } catch (ScmCommunicationException expected) {
            }
        }
    }

    @Test
    public void changesetFromDiffArguments() throws Exception {
        write("b.txt", "b\n");
        commit("second");
        write("a.txt", "a2\n");
        git("rm", "-q", "b.txt");
        commit("third");

        // Older and newer versions pair up by index: a.txt first, then the deleted b.txt.
        ScmChangeset changeset = configure(false).getChangesetFromDiffs("user", Arrays.asList("HEAD~1", "HEAD"), monitor);
        assertEquals(2, changeset.getNumVersions());
        assertEquals("a\n", text(changeset.getOlderVersions().get(0).getContent(100, monitor)));
        assertEquals("a2\n", text(changeset.getNewerVersions().get(0).getContent(100, monitor)));
        assertEquals("b.txt", changeset.getOlderVersions().get(1).getDepotPath());
        assertEquals(State.DELETING, changeset.getNewerVersions().get(1).getCommitInfo(monitor).getState());
    }

    @Test
    public void diffsOnlyCommandLineGivesWholeFileDiff() throws Exception {
        write("old.txt", "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n");
        write("new.txt", "one\n2\n3\n4\n5\n6\n7\n8\n9\n10\n");
        DiffsOnlyConfiguration config = (DiffsOnlyConfiguration) GitDiffsOnlySystem.INSTANCE.getClientConfiguration(new ScmOptions(), null, monitor);
        // --no-index makes git compare the two files directly instead of the index.
        ICommandLine diff = config.getDiffsCommandLine(Arrays.asList("--no-index", "--", new File(repo, "old.txt").getPath(), new File(repo, "new.txt").getPath()));

        // Runs the command exactly as returned: executable, arguments, working folder and extra
        // environment.
        List<String> command = new ArrayList<String>(Arrays.asList(diff.getExe()));
        command.addAll(diff.getArgs());
        ProcessBuilder builder = new ProcessBuilder(command).directory(diff.getWorkingDirectory());
        builder.environment().putAll(diff.getAdditionalEnvironmentVariables());
        String out = IOUtils.toString(builder.start().getInputStream(), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("@@ -1,10 +1,10 @@\n-1\n+one\n 2\n"));
    }

    @Test
    public void exampleRunsOnRepositoryWithChange() throws Exception {
        write("a.txt", "a2\n");
        git("add", "a.txt");
        File profile = temp.newFolder("profile");
        // The profile file selects git as the SCM for the child process.
        FileUtils.writeStringToFile(new File(profile, ".smartbear/com.welvitro.ccollab.client.txt"), "scm=git\n", StandardCharsets.UTF_8);

        // The child JVM uses this JVM's class path, runs in the repository, gets the first
        // commit's hash as its argument, and merges stderr into stdout.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dsmartbear.profile=" + profile,
                ScmExample.class.getName(), first).directory(repo).redirectErrorStream(true).start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // The captured output is the assertion message, so a failing exit shows what the child
        // printed.
        assertEquals(out, 0, process.waitFor());
        assertTrue(out, out.contains("Git: GIT_DIR=" + repo));
        assertTrue(out, out.contains("CONTROLLED a.txt base "));
        assertTrue(out, out.contains("Changelist " + first + " by Test User"));
        assertTrue(out, out.contains("ADDING a.txt"));
        assertTrue(out, out.contains("Changeset: 1 versions by Test User"));
    }

    /**
     * Starts from the repository as current folder; skipIndex chooses whether changes are read
     * from the index or the working tree.
     */
    private GitClientConfiguration configure(boolean skipIndex) throws Exception {
        ScmOptions options = new ScmOptions();
        options.setCurrentDirectory(repo);
        options.setGitSkipIndex(skipIndex);
        return (GitClientConfiguration) GitSystem.INSTANCE.getClientConfiguration(options, null, monitor);
    }

    /**
     * A null base means no base version is expected, as for an added file.
     */
    private void assertCheckout(IScmLocalCheckout checkout, State state, String base, String local) throws Exception {
        assertEquals(state, checkout.getState(monitor));
        IScmVersion baseVersion = checkout.getBaseVersion(monitor);
        assertEquals(base, baseVersion == null ? null : text(baseVersion.getContent(100, monitor)));
        assertEquals(local, text(checkout.getLocalContent(100, monitor)));
    }

    /**
     * Keys items by depot path, using the version's or the checkout's accessor; any other item
     * type throws ClassCastException, and the TreeMap keeps keys sorted so key lists print in a
     * fixed order.
     */
    private <T> Map<String, T> byPath(List<T> items) throws Exception {
        Map<String, T> map = new TreeMap<String, T>();
        for (T item : items) {
            map.put(item instanceof IScmVersion ? ((IScmVersion) item).getDepotPath()
                    : ((IScmLocalCheckout) item).getDepotPath(monitor), item);
        }
        return map;
    }

    private static String text(byte[] content) {
        return new String(content, StandardCharsets.UTF_8);
    }

    private void write(String name, String content) throws Exception {
        FileUtils.writeStringToFile(new File(repo, name), content, StandardCharsets.UTF_8);
    }

    /**
     * Stages everything and commits with a per-command identity, so no global git identity is
     * needed, then returns the new HEAD hash.
     */
    private String commit(String message) throws Exception {
        git("add", "-A");
        git("-c", "user.name=Test User", "-c", "user.email=test@example.invalid", "commit", "-q", "-m", message);
        return git("rev-parse", "HEAD");
    }

    /**
     * Fails the test on a nonzero exit; the output includes stderr because the streams are merged,
     * and is trimmed.
     */
    private String git(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("git"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(repo).redirectErrorStream(true).start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(out, 0, process.waitFor());
        return out.trim();
    }
}
