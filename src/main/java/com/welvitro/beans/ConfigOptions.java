/*
 * Renders an options bean as a readable multi-line listing. It reflects over the bean's validated
 * properties, grouped by SCM system. Properties under a null key are printed with one indent
 * level. Each SCM group gets a "(name only)" header and one extra indent. Password properties that
 * hold a non-empty value are masked. A subclass only declares annotated properties, and toString
 * picks them up through ValidateBeanUtils.
 */
package com.welvitro.beans;

import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.commons.ObjectUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;

public abstract class ConfigOptions extends ValidateBean implements Serializable {
	private static final long serialVersionUID = -453535963775469484L;

	@Override
	public String toString() {
		// Starts with the simple class name: "com.welvitro.beans.GlobalOptions" gives
		// "GlobalOptions".
		StringBuilder sb = new StringBuilder(StringUtils.substringAfterLast(this.getClass().getName(), ".")); //$NON-NLS-1$
		sb.append(": {\n"); //$NON-NLS-1$

		// Each map entry is one group of properties; a null key holds the properties not tied to
		// any SCM.
		for (Map.Entry<IScmSystem, SortedSet<ValidateBeanProperty<ConfigOptions>>> e : ValidateBeanUtils.<ConfigOptions>getValidateBeanPropertiesByScm(getClass())
				.entrySet()) {
			final boolean indent;
			if (e.getKey() != null) {
				sb.append("   (" + e.getKey().getName() + " only)\n"); //$NON-NLS-1$ //$NON-NLS-2$
				indent = true;
			} else {
				indent = false;
			}
			for (ValidateBeanProperty<ConfigOptions> prop : e.getValue()) {
				sb.append("   "); //$NON-NLS-1$
				if (indent) {
					sb.append("   "); //$NON-NLS-1$
				}
				sb.append(prop.token);
				sb.append(" = "); //$NON-NLS-1$

				final String rawValue = ObjectUtils.toString(ValidateBeanUtils.get(prop, this));
				// Only non-empty passwords are masked; a null or empty password prints "(Empty)"
				// like any other blank value.
				if (prop.isPassword() && StringUtils.isNotEmpty(rawValue)) {
					sb.append("(password value hidden)");
				} else {
					sb.append(StringUtils.defaultIfEmpty(rawValue, "(Empty)"));
				}
				sb.append('\n');
			}
			// A blank line separates each group from the next.
			sb.append('\n');
		}
		sb.append("}"); //$NON-NLS-1$
		return sb.toString();
	}
}
