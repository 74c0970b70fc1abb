package com.welvitro.util.commons;

/**
 * The commons-lang object helpers under this project's package.
 */
public class ObjectUtils extends org.apache.commons.lang.ObjectUtils {
}
