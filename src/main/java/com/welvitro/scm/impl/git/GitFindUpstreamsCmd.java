/*
 * Runs git for-each-ref so that each line prints a ref name and its upstream separated by " << ",
 * and collects the pairs into a map. GitClientConfiguration caches that map for its upstream
 * lookups.
 */
package com.welvitro.scm.impl.git;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.impl.ScmCmds;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.streams.ITypedOutputStream;
import com.welvitro.util.SmartBearUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Maps each full ref name, e.g. "refs/heads/main", to its upstream, e.g.
 * "refs/remotes/origin/main". Only lines that yield both parts, the upstream not empty, are
 * stored.
 */
public class GitFindUpstreamsCmd extends GitTextCmd<Map<String, String>> {

    /**
     * The map is filled while stdout is read, and result returns it as it is.
     */
    Map<String, String> upstreamMap = Maps.newHashMap();

    public List<String> getCommand() {
        return Arrays.asList(exe, "for-each-ref", "--format=%(refname) << %(upstream)");
    }

    public void handleStdOut(ITypedInputStream<String> stdout) throws IOException,
            ScmCommunicationException {
        String line;
        // The separator must match the one in the format string of getCommand, or no line yields
        // an upstream.
        Splitter splitter = Splitter.on(" << ");
        while ((line = stdout.read()) != null) {
            Iterator<String> parts = splitter.split(line).iterator();

            // Two reads of the same iterator give the ref name and then the upstream. A line
            // without the separator yields no upstream and is skipped.
            String refname = SmartBearUtils.getFirstObject(parts);
            String upstream = SmartBearUtils.getFirstObject(parts);

            // A branch without upstream prints an empty one, which is left out.
            if (refname != null && StringUtils.isNotEmpty(upstream)) {
                upstreamMap.put(refname, upstream);
            }
        }
    }

    public void handleStdIn(ITypedOutputStream<String> stdin) throws IOException,
            ScmCommunicationException {
    }

    public void handleExit(int exitCode) throws ScmCommunicationException {
        ScmCmds.throwIfNonZeroExitCode(exitCode);
    }

    public Map<String, String> result() throws ScmCommunicationException {
        return upstreamMap;
    }

}
