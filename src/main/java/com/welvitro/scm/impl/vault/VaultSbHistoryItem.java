/*
 * Wraps a library history item as an IScmCommitInfo. The transaction id, version, author, comment
 * and timestamp are copied at construction, and the numeric item type is mapped onto a commit
 * State. The timestamp is converted to local time on each getDate call, and a null comment is
 * returned as an empty string.
 */
package com.welvitro.scm.impl.vault;

import VaultLib.VaultDateTime;
import VaultLib.VaultHistoryItem;

import com.welvitro.scm.IScmCommitInfo;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class VaultSbHistoryItem implements IScmCommitInfo {
  /**
   * A comma-separated list of action names that VaultCommands.listHistory excludes when only
   * content-change history is wanted.
   */
  public static final String EXCLUDE_ACTIONS = "label,move,obliterate,pin,propertychange,rename,rollback,share,snapshot,undelete";

  private final long txId;
  private final long version;
  private final String author;
  private final String comment;
  private final VaultDateTime vaultDateTime;
  private State state;

  public VaultSbHistoryItem(VaultHistoryItem item) {
    txId = item.get_TxID();
    version = item.get_Version();
    author = item.get_UserLogin();
    comment = item.get_Comment();
    vaultDateTime = item.get_TxDate();
    // Map Vault history item types to commit states
    switch (item.get_HistItemType()) {
      case 10:
        state = State.ADDING;
        break;
      case 20:
      case 30:
      case 40:
      case 50:
        state = State.BRANCHING;
        break;
      case 60:
        state = State.CONTROLLED;
        break;
      case 80:
        state = State.DELETING;
        break;
      case 70:
        state = State.ADDING;
        break;
      default:
        state = State.UNKNOWN;
    }
  }

  @Override
  public long getVersion() {
    return version;
  }

  @Override
  public Integer getAtomicTransactionId() {
    // The narrowing cast keeps only the low 32 bits, so a txId above Integer.MAX_VALUE comes back
    // negative.
    return (int) txId;
  }

  @Override
  public String getAuthor() {
    return author;
  }

  @Override
  public String getComment() {
    return StringUtils.defaultString(comment);
  }

  @Override
  public Date getDate() {
    return VaultUtils.convertVaultDateTime(vaultDateTime.ToLocalTime());
  }

  @Override
  public State getState() {
    return state;
  }

  @Override
  public String toString() {
    return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
