package com.welvitro.scm;

/**
 * The labels of a system's connection parameters, handed to the host; nothing here reads them.
 */
public interface IScmConnectionParameterLabels
{
}
