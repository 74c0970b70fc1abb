package com.welvitro.scm.impl.accurev;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.cmd.ICmdProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve history of versions between two times from the depot associated with the referenced workspace.
 */
public class AccuRevCommandHist extends AccuRevXmlBasedCommand<List<AccuRevTransactionInfo>> {
    private static final Log LOG = LogFactory.getLog(AccuRevCommandHist.class);

    // upper bound on the result count passed to 'accurev hist'
    static final int MAX_NUM_RESULTS = 10000;

    /**
     * By default the hist call also requests status (-fvsx). Turning this off drops the s flag.
     */
    private boolean includeStatus = true;
    private final AccuRevTimeSpec earliest;
    private final AccuRevTimeSpec latest;
    private final int maxResults;

    private ICmdProcess process;
    private final ArrayList<AccuRevTransactionInfo> transactions = new ArrayList<AccuRevTransactionInfo>();

    // filters on elements associated with a transaction, based on their element id
    // values of eid=0 disables this filter and includes all elements
    private int elementIdFilter;

    // filter on element versions, based on their real version
    private String elementRealVersionFilter;

    // filter on the stream specified when the transactions were committed
    private String streamFilter;

    // filter on the user that committed the transactions
    private String userFilter;

    // if set, transactions of a virtual type are skipped
    private Boolean nonVirtualTransactionFilter;

    // if specified, the command will be cancelled when this number of results is read and filtered
    private Integer maxFilteredResults;

    // set once the command has been cancelled after maxFilteredResults was reached
    private boolean cancelled;

    /**
     * maxResults of 0 or less, or 10000 or more, means no explicit limit. See getCommand for how
     * each case is encoded.
     */
    public AccuRevCommandHist(AccuRevClientConfiguration client, AccuRevTimeSpec earliest, AccuRevTimeSpec latest, int maxResults) throws ScmCommunicationException {
        super(client);
        this.earliest = earliest;
        this.latest = latest;
        this.maxResults = maxResults;
    }

    public void setElementIdFilter(int eid) {
        this.elementIdFilter = eid;
    }

    public void setIncludeStatus(boolean includeStatus) {
        this.includeStatus = includeStatus;
    }

    public void setElementRealVersionFilter(AccuRevVersionNumber realVersion) {
        this.elementRealVersionFilter = realVersion == null ? null : realVersion.toString();
    }

    public void setStreamFilter(String streamFilter) {
        this.streamFilter = streamFilter;
    }

    public void setUserFilter(String userFilter) {
        this.userFilter = userFilter;
    }

    public void setNonVirtualTransactionFilter(boolean nonVirtualTransactionFilter) {
        this.nonVirtualTransactionFilter = nonVirtualTransactionFilter;
    }

    /**
     * This counts transactions kept after all filters. Once the count is reached, the process is
     * destroyed, so setProcess must have been called before output is parsed.
     */
    public void setMaxFilteredResults(int maxFilteredResults) {
        this.maxFilteredResults = maxFilteredResults;
    }

    @Override
    public List<AccuRevTransactionInfo> result() throws ScmCommunicationException {
        return transactions;
    }

    @Override
    protected ConfigRequirement getConfigRequirement() {
        return ConfigRequirement.DepotOrWorkspace;
    }

    @Override
    public void setProcess(ICmdProcess process) {
        super.setProcess(process);
        this.process = process;
    }

    @Override
    public List<String> getCommand() {
        List<String> args = Lists.newArrayList(getExe());

        args.add("hist");
        if (includeStatus) {
            args.add("-fvsx");
        } else {
            args.add("-fvx");
        }

        if (StringUtils.isNotEmpty(getDepotName())) {
            args.add("-p"); args.add(getDepotName());
        }

        if (StringUtils.isNotEmpty(streamFilter)) {
            args.add("-s"); args.add(streamFilter);
        }

        if (StringUtils.isNotEmpty(userFilter)) {
            args.add("-u"); args.add(userFilter);
        }

        // Any id of 0 or less, not just 0, falls back to all elements.
        if (elementIdFilter > 0) {
            // hist for a specific element id
            args.add("-e"); args.add(String.valueOf(elementIdFilter));
        } else {
            // hist for all elements (in the workspace)
            args.add("-a");
        }

        // The range is written latest-first. With specs printing as "now" and "100" and maxResults
        // 50, this gives "now-100.50". Out-of-range limits add no suffix here.
        if (earliest != null && latest != null) {
            final String count;
            if (maxResults <= 0 || maxResults >= MAX_NUM_RESULTS) {
                count = "";
            } else {
                count = "." + maxResults;
            }
            args.add("-t"); args.add(latest + "-" + earliest + count);
        } else if (latest != null) {
            final String count;
            // With only an end point, 1 adds no suffix and out-of-range limits are capped at
            // ".10000". For example, 25 gives ".25".
            if (maxResults == 1) {
                count = "";
            } else if (maxResults <= 0 || maxResults >= MAX_NUM_RESULTS) {
                count = "." + MAX_NUM_RESULTS;
            } else {
                count = "." + maxResults;
            }
            args.add("-t"); args.add(latest + count);
        } else if (earliest != null) {
            throw new IllegalStateException("accurev hist command cannot have a start-range endpoint without an end-range endpoint.  Try using \"highest\" or \"now\" as an endpoint.");
        }

        return args;
    }

    @Override
    protected void processXml(XMLStreamReader reader) throws IOException, XMLStreamException {
        // This stays null outside a kept transaction, and children are only read while it is set.
        // Elements of skipped virtual transactions are therefore dropped.
        AccuRevTransactionInfo transaction = null;

        // keep a list of elements until the transaction end element is reached
        // then add the transaction and all its elements to the result
        // use a map so the comp_rule attributes can be filled in later (when they're ready)
        LinkedHashMap<Integer, AccuRevElementInfo> versions = new LinkedHashMap<Integer, AccuRevElementInfo>();

        // keep a counter for the compRules to corelate them with the versions that were read earlier
        int versionIndex = 0;
        // comp_rule tags are matched to version tags by position. The nth comp_rule in a
        // transaction applies to the nth version tag, whether or not that version passed the
        // filter.
        int compRuleIndex = 0;

        // Parsing ends at end of document, at a streams element, or when maxFilteredResults is
        // reached. A transaction still open at a streams element is not added.
        while (reader.hasNext()) {
            int elType = reader.next();
            switch (elType) {
                case XMLStreamReader.START_ELEMENT: {
                    final String elName = reader.getLocalName();
                    if ("transaction".equals(elName)) {
                        String transactionId = reader.getAttributeValue(null, "id");
                        String transactionType = reader.getAttributeValue(null, "type");

                        if (nonVirtualTransactionFilter != null && nonVirtualTransactionFilter) {
                            if (AccuRevTransactionType.isVirtual(AccuRevTransactionType.getTransactionTypeFromString(transactionType))) {
                                LOG.debug("Skipping transaction " + transactionId + " because it's type is " + transactionType);
                                // This continues the outer while loop, leaving transaction null so
                                // the skipped transaction's children are ignored.
                                continue;
                            }
                        }

                        transaction = new AccuRevTransactionInfo();
                        transaction.setTransactionId(transactionId);
                        transaction.setTimestamp(reader.getAttributeValue(null, "time"));
                        transaction.setUser(reader.getAttributeValue(null, "user"));
                        transaction.setTransactionType(transactionType);

                        // reset the counters for the new transaction
                        versionIndex = 0;
                        compRuleIndex = 0;
                    } else if ("streams".equals(elName)) {
                        // stop parsing at a streams element
                        return;
                    } else if (transaction != null && "stream".equals(elName)) {
                        transaction.setStreamName(reader.getAttributeValue(null, "name"));
                    } else if (transaction != null && "comment".equals(elName)) {
                        // getElementText consumes everything up to the comment's end tag.
                        transaction.setComment(reader.getElementText());
                    } else if (transaction != null && "version".equals(elName)) {

                        String realVersion = reader.getAttributeValue(null, "real");
                        if (elementRealVersionFilter == null || elementRealVersionFilter.equals(realVersion)) {
                            AccuRevElementInfo element = new AccuRevElementInfo();
                            element.setElementId(reader.getAttributeValue(null, "eid"));
                            element.setStatus(reader.getAttributeValue(null, "status"));
                            element.setDepotPath(reader.getAttributeValue(null, "path"));
                            element.setVirtualVersion(reader.getAttributeValue(null, "virtual"));
                            element.setRealVersion(realVersion);

                            element.setDirectory(reader.getAttributeValue(null, "dir"));
                            element.setAncestorVersion(reader.getAttributeValue(null, "ancestor"));
                            versions.put(versionIndex, element);
                        }
                        // The index advances even for versions rejected by the real-version
                        // filter, so positions stay aligned with the comp_rule order.
                        versionIndex++;
                    } else if (transaction != null && transaction.getTransactionType() == 7 &&
                            "comp_rule".equals(elName)) {
                        // 7 is the defcomp transaction type
                        AccuRevElementInfo version = versions.get(compRuleIndex);
                        if (version != null) {
                            String rule = reader.getAttributeValue(null, "kind");
                            version.setCompRule(AccuRevElementInfo.AccuRevCompRule.fromRule(rule));
                        }
                        // A comp_rule whose version was filtered out still uses up its position.
                        compRuleIndex++;
                    }
                    break;
                }

                case XMLStreamReader.END_ELEMENT: {
                    String elName = reader.getLocalName();
                    if (transaction != null && "transaction".equals(elName)) {
                        // add the elements to the transaction, and clear the elements list
                        if (LOG.isWarnEnabled()) {
                            // A count mismatch is only logged. Versions left without a comp_rule
                            // keep whatever default they had.
                            if (transaction.getTransactionType() == 7) {
                                if (compRuleIndex != versionIndex) {
                                    LOG.warn("number of versions in defcomp transaction didn't match number of comp_rules");
                                }
                            }
                        }

                        // A transaction whose versions were all filtered out is dropped entirely,
                        // and it does not count toward maxFilteredResults.
                        if (versions.size() > 0) {
                            for (AccuRevElementInfo element : versions.values()) {
                                transaction.addElement(element);
                            }
                            versions.clear();
                            transactions.add(transaction);
                            // The check is for equality, so parsing stops exactly at the requested
                            // count. The destroyed process then exits with an arbitrary code,
                            // which is why handleExit ignores it.
                            if (maxFilteredResults != null && transactions.size() == maxFilteredResults) {
                                // cancel the command
                                cancelled = true;
                                process.destroy();
                                return;
                            }
                        } else {
                            LOG.debug("Skipping transaction " + transaction.getTransactionId() + " because it has no matching elements");
                        }
                        transaction = null;
                    }
                    break;
                }

                default:
                    // skip this element
                    break;
            }
        }
    }

    @Override
    public void handleExit(int exitCode) throws ScmCommunicationException {
        // the exit code is ignored only when the process was destroyed once enough results were read
        if (!cancelled) {
            super.handleExit(exitCode);
        }
    }
}
