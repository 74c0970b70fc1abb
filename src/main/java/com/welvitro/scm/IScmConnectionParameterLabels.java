package com.welvitro.scm;

import java.util.List;

/**
 * The labels of a system's connection parameters, in the order of
 * {@link IScmConnectionParameters#asList()}.
 */
public interface IScmConnectionParameterLabels
{
	List<String> asList();
}
