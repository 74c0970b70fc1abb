/*
 * Runs the MKS "sandboxes" command with the displaySubs option and turns each returned work item
 * into a SandboxInfo, keeping the response order. It then builds an MksPathMap from the list. The
 * constructor is private, so getProjectMap is the only way in, and it executes the command before
 * reading the response.
 */
package com.welvitro.scm.impl.mks;

import com.mks.api.response.APIException;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.ScmUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class MksCommandSandboxes extends MksCommandSi {
    private MksCommandSandboxes(MksClientConfiguration clientConfig) {
        super(clientConfig, "sandboxes");
        addOption("displaySubs");
    }

    public static MksPathMap getProjectMap(MksClientConfiguration clientConfig, IProgressMonitor monitor)
            throws ScmCommunicationException {
        MksCommandSandboxes cmd = new MksCommandSandboxes(clientConfig);
        cmd.execute(monitor);

        try {
            List<MksPathMap.SandboxInfo> entries = new ArrayList<MksPathMap.SandboxInfo>();
            WorkItemIterator iter = cmd.getResponse().getWorkItems();
            while (iter.hasNext()) {
                WorkItem item = iter.next();
                String sandboxName = item.getField("sandboxName").getValueAsString();
                String projectName = item.getField("projectName").getValueAsString();
                String server = item.getField("server").getValueAsString();
                // The sub-sandbox flag decides whether MksPathMap later rewrites this entry's
                // project path from a parent sandbox.
                boolean isSubsandbox = item.getField("isSubsandbox").getBoolean();
                // Items with a blank sandbox or project name are logged as errors and skipped; a
                // blank server is still accepted.
                if (StringUtils.isNotBlank(sandboxName) && StringUtils.isNotBlank(projectName)) {
                    MksPathMap.SandboxInfo sandboxInfo =
                        new MksPathMap.SandboxInfo(sandboxName, projectName, isSubsandbox, server);
                    if (ScmUtils.getLog().isDebugEnabled()) {
                        ScmUtils.getLog().debug(sandboxInfo.toString());
                    }
                    entries.add(sandboxInfo);
                } else {
                    ScmUtils.getLog().error("Invalid project mapping ignored");
                }
            }

            // Path keys are lower-cased on Windows. If a sub-sandbox can't be resolved, the
            // ScmCommunicationException thrown here passes through unchanged, since only
            // APIException is caught.
            return new MksPathMap(entries, SystemUtils.IS_OS_WINDOWS);
        }
        catch (APIException e) {
            throw new ScmCommunicationException("Error querying local sandboxes", e);
        }
    }
}
