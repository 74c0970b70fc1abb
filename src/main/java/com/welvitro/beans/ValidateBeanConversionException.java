/*
 * Checked exception reporting that a raw option string could not be converted to its property's
 * type. The message names the property token, the raw value (null shown as empty) and the target
 * type's simple name, followed by the converter's own message.
 */
package com.welvitro.beans;

import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;

import org.apache.commons.lang.StringUtils;

public class ValidateBeanConversionException extends Exception {

	public ValidateBeanConversionException(ValidateBeanProperty prop, String rawValue, String msg) {
		super("Invalid value for " + prop.token + ".  Could not convert '" + StringUtils.defaultString(rawValue) + "' to a " +
				prop.beanProp.getPropertyType().getSimpleName() + ": " + msg);
	}
}
