package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmConnectionParameterLabels;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of <code>IScmConnectionParameterLabels</code>: up to five labels, a
 * null one for a parameter the system does not use.
 */
public class ScmConnectionParameterLabels implements IScmConnectionParameterLabels
{
	private final List<String> labels;

	public ScmConnectionParameterLabels(String... labels)
	{
		this.labels = Collections.unmodifiableList(Arrays.asList(labels));
	}
}
