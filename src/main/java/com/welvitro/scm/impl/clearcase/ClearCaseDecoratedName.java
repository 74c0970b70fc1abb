/*
 * Joins a path and a version into one name: "foo.c" and "/main/3" give "foo.c@@/main/3".
 */
package com.welvitro.scm.impl.clearcase;

/**
 * Version-extended names, "path@@version".
 */
public final class ClearCaseDecoratedName
{
	private ClearCaseDecoratedName()
	{
	}

	public static String joinParts( String path, String version )
	{
		return path + "@@" + version;
	}
}
