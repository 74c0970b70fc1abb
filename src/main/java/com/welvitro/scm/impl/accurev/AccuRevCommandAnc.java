package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command that runs 'accurev anc' and returns the ancestor version as an AccuRevElementInfo object.
 */
public class AccuRevCommandAnc extends AccuRevXmlBasedCommand<AccuRevElementInfo> {
    private static final Log LOG = LogFactory.getLog(AccuRevCommandAnc.class);

    private final AccuRevVersion version;
    private final AncAlgorithm algorithm;
    private final AccuRevVersionNumber versionNumber;
    private final boolean useElementFileName;

    private AccuRevElementInfo previousVersion;

    /**
     * Constructor for accurev `anc` command that passes the full depot path of the element.
     * @param client AccuRev client configuration.  Contains workspace root path if in a workspace.
     * @param version AccuRevVersion that needs previous version filled out.
     * @param algorithm The algorithm to use for finding the ancestor.
     * @throws ScmCommunicationException
     */
    @Deprecated
    public AccuRevCommandAnc(AccuRevClientConfiguration client, AccuRevVersion version, AncAlgorithm algorithm) throws ScmCommunicationException {
        // Keeps the older behaviour of passing the full depot path rather than the element's file
        // name.
        this(client, version, algorithm, false);
    }

    /**
     * Constructor for accurev `anc` command.
     * @param client AccuRev client configuration.  Contains workspace root path if in a workspace.
     * @param version AccuRevVersion that needs previous version filled out.
     * @param algorithm The algorithm to use for finding the ancestor.
     * @param useElementFileName Whether to use the element name instead of the full depot path in the `anc` command.
     * @throws ScmCommunicationException
     */
    public AccuRevCommandAnc(AccuRevClientConfiguration client, AccuRevVersion version, AncAlgorithm algorithm, boolean useElementFileName) throws ScmCommunicationException {
        super(client);
        this.version = version;
        this.algorithm = algorithm;
        // The superclass constructor has already checked the configuration, so a missing version
        // number is only detected after that check. It then fails here, before the command can
        // run.
        this.versionNumber = version.getElement().getEitherVersion();
        if (versionNumber == null) {
            throw new IllegalArgumentException("no version number for accurev version: " + version);
        }

        this.useElementFileName = useElementFileName;
    }

    @Override
    public File getWorkingDirectory() {
        // When a depot is named, the command passes it with -p and needs no workspace, so any
        // existing directory will do.
        if (StringUtils.isEmpty(getDepotName())) {
            // run it in the client workspace
            return super.getWorkingDirectory();
         } else {
            // No workspace so just go somewhere
            return SystemUtils.getJavaIoTmpDir();
        }
    }

    @Override
    public AccuRevElementInfo result() throws ScmCommunicationException {
        return previousVersion;
    }

    @Override
    protected ConfigRequirement getConfigRequirement() {
        return ConfigRequirement.DepotOrWorkspace;
    }

    @Override
    public List<String> getCommand() {
        // Argument order is exe, anc, [-p depot], -v number, -fx, the algorithm's extra args, and
        // the element last.
        List<String> args = Lists.newArrayList(getExe());
        args.add("anc");
        if (StringUtils.isNotEmpty(getDepotName())) {
            args.add("-p");
            args.add(getDepotName());
        }
        args.add("-v"); args.add(versionNumber.toString());

        args.add("-fx");

        // add ancestry algorithm specific arguments
        args.addAll(algorithm.getAdditionalArgs());

        // either the element's file name or its full depot path
        if (useElementFileName) {
            args.add(AccuRevUtils.getElementFileNameFromDepotPath(version.getElement().getDepotPath()));
        } else {
            args.add(AccuRevUtils.getDepotPathForCommandLineArgument(version.getElement().getDepotPath()));
        }

        return args;
    }

    @Override
    protected void processXml(XMLStreamReader reader) throws IOException, XMLStreamException {
        while (reader.hasNext()) {
            int elType = reader.next();
            if (elType == XMLStreamReader.START_ELEMENT) {
                if ("element".equals(reader.getLocalName())) {
                    // Builds "stream/version" from the attributes, so stream="5" and version="12"
                    // give "5/12".
                    String streamId = reader.getAttributeValue(null, "stream");
                    String versionId = reader.getAttributeValue(null, "version");
                    String versionString = streamId + "/" + versionId;
                    // A stream or version of "0" means there is no ancestor. In that case
                    // previousVersion stays null and result() returns null. If several element
                    // tags qualify, the last one wins.
                    if (!"0".equals(streamId) && !"0".equals(versionId)) {
                        previousVersion = new AccuRevElementInfo();
                        // A missing or empty location falls back to the queried version's depot
                        // path.
                        previousVersion.setDepotPath(StringUtils.defaultIfEmpty(reader.getAttributeValue(null, "location"), version.getDepotPath()));
                        previousVersion.setRealVersion(versionString);
                        previousVersion.setVirtualVersion(versionString);
                        previousVersion.setElementId(version.getElement().getElementId());
                        previousVersion.setDirectory(version.getElement().isDirectory());
                    }
                } else if ("message".equals(reader.getLocalName())) {
                    String error = reader.getAttributeValue(null, "error");
                    if ("true".equals(error)) {
                        // see if we can parse the error message
                        int nextType = reader.next();
                        StringBuilder text = new StringBuilder();
                        while (   nextType == XMLStreamReader.CHARACTERS
                                || nextType == XMLStreamReader.CDATA
                                || nextType == XMLStreamReader.ENTITY_REFERENCE
                                || nextType == XMLStreamReader.SPACE)
                        {
                            text.append(reader.getText());
                            nextType = reader.next();
                        }
                        LOG.debug("text inside message element: " + text);
                        // Only "File not found" errors are kept. Other error messages are logged
                        // at debug level and then ignored here.
                        if (text.toString().contains("File not found")) {
                            fileNotFoundMessage = text.toString();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        // A missing file is reported with its own exception type before the exit code is
        // considered. Callers can therefore tell it apart from a generic failure.
        if (fileNotFoundMessage != null) {
            throw new AccuRevAncFileNotFoundException(fileNotFoundMessage);
        }

        super.handleExit(exitCode);
    }

    class AccuRevAncFileNotFoundException extends ScmCommunicationException {
        public AccuRevAncFileNotFoundException(String message) {
            super(message);
        }
    }

    private String fileNotFoundMessage = null;
}
