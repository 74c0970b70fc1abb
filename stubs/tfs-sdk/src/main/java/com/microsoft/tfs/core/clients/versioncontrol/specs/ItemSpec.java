/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK. Only its type is used.
 */
package com.microsoft.tfs.core.clients.versioncontrol.specs;

/**
 * Names items to query.
 */
public class ItemSpec {
}
