/*
 * Converts an option string into an enum constant by matching it, case-insensitively, against a
 * display form of each constant's name. When nothing matches, it throws with a list of the
 * accepted forms. Instances are built through the create factory.
 */
package com.welvitro.beans;

import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang.WordUtils;

public class EnumConverter<E extends Enum<E>> extends StringValueConverter {
	private final Class<E> enumType;

	private EnumConverter(Class<E> enumType) {
		this.enumType = enumType;
	}

	@Override
	public Object convert(String value) throws ConversionException {
		for (E e : enumType.getEnumConstants()) {
			// A null value never matches, because equalsIgnoreCase(null) is false, so null input
			// ends in the exception below.
			if (getValue(e).equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new ConversionException(getConversionErrorMessage());
	}

	private String getConversionErrorMessage() {
		List<String> values = new ArrayList<String>(enumType.getEnumConstants().length);
		for (E e : enumType.getEnumConstants()) {
			values.add("'" + getValue(e) + "'");
		}
		return "Expected " + Strings.joinHumanReadable(values, true);
	}

	private String getValue(E e) {
		// Display form: underscores become hyphens and each hyphen-separated word is capitalized,
		// so NO_CHANGE matches "No-Change", "no-change" or "NO-CHANGE".
		return WordUtils.capitalizeFully(e.name().replace('_', '-'), new char[]{'-'});
	}

	public static <E extends Enum<E>> EnumConverter<E> create(Class<E> enumType) {
		return new EnumConverter<E>(enumType);
	}
}
