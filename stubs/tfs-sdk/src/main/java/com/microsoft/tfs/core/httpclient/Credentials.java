/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK. See TFSTeamProjectCollection for how the stand-in finds its data.
 */
package com.microsoft.tfs.core.httpclient;

/**
 * The credentials a collection is opened with.
 */
public abstract class Credentials {
}
