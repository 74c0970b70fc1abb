package com.welvitro.beans;

/**
 * Handed by the host application to an SCM system so that the system can ask the user for
 * missing settings. The systems in this library only pass it along.
 */
public interface IAskUser {
}
