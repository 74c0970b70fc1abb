/*
 * Holds one MKS client setup: an open connection, a keyword-expansion flag, and the server's
 * product title and version. fromOptions fills these in by connecting first, then reading the
 * flag, then running the about query through the new configuration. The other methods pass this
 * object to the Mks command helpers for sandbox views, change package queries and version lookups,
 * so every helper relies on fromOptions having connected. getVersion chains a checkout lookup and
 * a version lookup, and gives each one of its two progress units.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUncontrolledFileException;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

class MksClientConfiguration implements IScmClientConfiguration {
    private static final Log LOG = LogFactory.getLog( MksClientConfiguration.class );
    private final MksConnection connection = new MksConnection();
    /**
     * Stays false unless the options return Boolean.TRUE. It chooses between the expand and
     * unexpand options when a revision is checked out.
     */
    private boolean expandKeywords = false;
    private String productTitle;
    /**
     * Stays -1 until the about query returns a result. With -1, is2009OrLater is false, so viewcp
     * asks for no explicit field list.
     */
    private int productVersion = -1;

    /**
     * Joins the user and the connection name as "user@name". For example, user "dev" and name
     * "srv:7001" give "dev@srv:7001". A blank user drops the '@' as well, and if both parts are
     * blank the result is "".
     */
    public String getDisplayableConfiguration() {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(getUserName())) {
            sb.append(getUserName()).append('@');
        }

        if (StringUtils.isNotBlank(connection.getName())) {
            sb.append(connection.getName());
        }

        return sb.toString();
    }

    /**
     * The checkout, revision and change arguments are not used. The parameters depend only on the
     * connection name.
     */
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion revision,
                                                           IScmChangelist atomicChange) throws ScmConfigurationException {
        return new ScmConnectionParameters(connection.getName());
    }

    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.beginTask("Logging MKS client status", 1);
        // If the about query returned nothing, productTitle is null, and string concatenation
        // prints it as "null".
        LOG.info(productTitle + " connection: " + getDisplayableConfiguration());
        monitor.worked(1);
        monitor.done();
    }

    public String getUserName() {
        return connection.getUser();
    }

    /**
     * Passes false where getModifiedFiles passes true, and returns the first member found. An
     * uncontrolled path that exists on disk yields null, so callers can treat it as unversioned. A
     * missing path rethrows the exception.
     */
    public MksLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        try {
            List<IScmLocalCheckout> members = MksCommandViewSandbox.getMembers(this, path, false, monitor);
            return (MksLocalCheckout) SmartBearUtils.getFirstObject(members);
        } catch (ScmUncontrolledFileException e) {
            if (path.exists()) {
                return null;
            } else {
                LOG.debug("File " + path + " does not exist");
                throw e;
            }
        }
    }

    /**
     * versionSpec holds the file path at index 0 and the revision at index 1. The local directory
     * and existence checks run before any server call, which keeps those failures cheap.
     */
    public MksScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        String revision = versionSpec.get(1);
        File file = new File(versionSpec.get(0));

        monitor.beginTask("Getting version " + revision + " for " + file, 2);

        if (file.isDirectory()) {
            throw new ScmCommunicationException("MKS file " + file + " is a directory");
        }

        if (!file.exists()) {
            throw new ScmCommunicationException("MKS file " + file + " does not exist");
        }

        MksLocalCheckout checkout = getLocalCheckout(file, new SubProgressMonitor(monitor, 1));
        // getLocalCheckout returns null for an existing uncontrolled file. Here that null becomes
        // an exception, so this method never returns null.
        if (checkout == null) {
            throw new ScmUncontrolledFileException("MKS file " + file + " is not under MKS control");
        }

        MksScmVersion scmVersion = MksScmVersion.getVersion(this, checkout.getMember(), revision, new SubProgressMonitor(monitor, 1));
        if (scmVersion == null) {
            throw new ScmCommunicationException("MKS revision " + revision + " not found for " + file);
        }

        monitor.done();

        return scmVersion;
    }

    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        return MksCommandViewSandbox.getMembers(this, directory, true, monitor);
    }

    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        return MksCommandViewCps.getPendingChangePackages(this, monitor);
    }

    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        return MksCommandViewCp.getChangePackage(this, id, monitor);
    }

    public IScmSystem getScmSystem() {
        return MksSystem.INSTANCE;
    }

    /**
     * The order of steps matters: the about query runs through clientConfig, so the connection
     * must be open before it. If about is null, the title stays null and the version stays -1.
     */
    public static MksClientConfiguration fromOptions(IScmOptions options, IProgressMonitor monitor) throws ScmCommunicationException {
        MksClientConfiguration clientConfig = new MksClientConfiguration();

        monitor.beginTask("Connecting to MKS", 2);
        clientConfig.connection.connect(options, new SubProgressMonitor(monitor, 1));
        // Boolean.TRUE.equals treats a null option value as false instead of failing on unboxing.
        clientConfig.expandKeywords = Boolean.TRUE.equals(options.isMksExpandKeywords());
        MksCommandAbout.MksAbout about = MksCommandAbout.getMksAbout(clientConfig, new SubProgressMonitor(monitor, 1));

        if (about != null) {
            clientConfig.productTitle = about.title;
            clientConfig.productVersion = about.productVersion;
        }

        monitor.done();

        return clientConfig;
    }

    public MksConnection getConnection() {
        return connection;
    }

    public boolean isExpandKeywords() {
        return expandKeywords;
    }

    /**
     * For example, 2009 or 2010 gives true, while the unknown value -1 gives false.
     */
    public boolean is2009OrLater() {
        return productVersion >= 2009;
    }
}
