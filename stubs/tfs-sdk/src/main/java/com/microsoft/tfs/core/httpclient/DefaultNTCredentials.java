/*
 * Stand-in for a class of the TFS SDK for Java, written for this library's tests; it is not the
 * SDK.
 */
package com.microsoft.tfs.core.httpclient;

/**
 * The credentials of the logged-in user.
 */
public class DefaultNTCredentials extends Credentials {
}
