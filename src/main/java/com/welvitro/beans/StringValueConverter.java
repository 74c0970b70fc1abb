package com.welvitro.beans;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Base for converters that read their value from its text, whatever the target type. A null
 * value converts to null.
 */
public abstract class StringValueConverter implements Converter {

	public abstract Object convert(String value) throws ConversionException;

	@Override
	@SuppressWarnings("rawtypes")
	public Object convert(Class type, Object value) {
		return value == null ? null : convert(value.toString());
	}
}
