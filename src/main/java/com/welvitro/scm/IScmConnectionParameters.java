package com.welvitro.scm;

import java.util.List;

/**
 * Up to five values that tell how to reach a server; each system gives them its own meaning.
 */
public interface IScmConnectionParameters
{
	String getConfigA();

	String getConfigB();

	String getConfigC();

	String getConfigD();

	String getConfigE();

	/**
	 * @return the values A to E in order
	 */
	List<String> asList();
}
