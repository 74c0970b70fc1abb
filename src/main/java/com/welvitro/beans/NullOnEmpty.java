package com.welvitro.beans;

import org.apache.commons.beanutils.Converter;

/**
 * Converts a null or empty value to null and hands any other value to the wrapped converter, so
 * an empty config value leaves the property unset.
 */
public class NullOnEmpty implements Converter {
	private final Converter delegate;

	public NullOnEmpty(Converter delegate) {
		this.delegate = delegate;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object convert(Class type, Object value) {
		if (value == null || value.toString().length() == 0) {
			return null;
		}
		return delegate.convert(type, value);
	}
}
