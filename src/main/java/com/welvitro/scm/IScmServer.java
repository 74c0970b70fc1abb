package com.welvitro.scm;

/**
 * A server record the host hands to {@link IScmSystem#initializeServer}.
 */
public interface IScmServer
{
}
