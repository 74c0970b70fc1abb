package com.welvitro.util.commons;

/**
 * The commons-lang array helpers under this project's package.
 */
public class ArrayUtils extends org.apache.commons.lang.ArrayUtils {
}
