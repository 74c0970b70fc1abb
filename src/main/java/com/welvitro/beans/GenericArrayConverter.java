package com.welvitro.beans;

import java.lang.reflect.Array;
import java.util.Collection;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang.StringUtils;

/**
 * Converts to an array of any registered element type. A String is split at commas (each part
 * trimmed, empty parts dropped); an array or a Collection gives one element per entry. Each
 * element goes through the converter registered for the component type.
 */
public final class GenericArrayConverter implements Converter {
	public static final GenericArrayConverter INSTANCE = new GenericArrayConverter();

	private GenericArrayConverter() {}

	@Override
	@SuppressWarnings("rawtypes")
	public Object convert(Class type, Object value) {
		if (value == null) {
			return null;
		}
		final Object[] elements;
		if (value instanceof String) {
			elements = StringUtils.split((String) value, ',');
		}
		else if (value instanceof Object[]) {
			elements = (Object[]) value;
		}
		else if (value instanceof Collection) {
			elements = ((Collection<?>) value).toArray();
		}
		else {
			elements = new Object[] { value };
		}
		Class<?> componentType = type.getComponentType();
		Object array = Array.newInstance(componentType, elements.length);
		for (int i = 0; i < elements.length; i++) {
			Object element = elements[i] instanceof String ? StringUtils.trim((String) elements[i]) : elements[i];
			Array.set(array, i, ConvertUtils.convert(element, componentType));
		}
		return array;
	}
}
