package com.welvitro.beans;

import com.welvitro.CollabClientException;
import com.welvitro.beans.ValidateBeanUtils.ValidateBeanProperty;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Base for option beans whose properties are described by annotations on their setters. RUNTIME
 * retention keeps those annotations visible to reflection, and without it they would be invisible
 * at run time.
 */
public abstract class ValidateBean {
	public static final String BOOLEAN_VALUE_DESCRIPTION = "y/n/yes/no/true/false/on/off";

	public enum BooleanStyleType {
		FLAG,
		VALUE
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface BooleanStyle {
		BooleanStyleType value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface ClientAffinity {
		public enum Client {
			CMDLINE,
			GUI_CLIENT,
			SERVER;

			static final Set<Client> ALL = Collections.unmodifiableSet(EnumSet.allOf(Client.class));
			static final Set<Client> NONE = Collections.unmodifiableSet(EnumSet.noneOf(Client.class));
		}

		/**
		 * By default a property applies to every client, and excludes starts empty.
		 */
		Client[] includes() default {Client.CMDLINE, Client.GUI_CLIENT, Client.SERVER};

		Client[] excludes() default {};
	}

	/**
	 * A Java bean property with this annotation indicates it is SCM specific.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface ScmSpecific {

		String value();
	}

	@Retention(value = RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Password {

		String secureKeyNameOverride() default "";
	}

	/**
	 * Method specifier giving the order in which this method is processed, based on sorting the value(s).
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface Ordering {

		/**
		 * High values process last, low values process first.
		 * @return the value, higher means later
		 */
		int value();
	}

	/**
	 * Indicates that a setter should be excluded from docs.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface Undocumented {

	}

	/**
	 * Like an antonymous @Required, this property is optional.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface Optional {

	}

	/**
	 * Provides a description of the property associated with the specified setter.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface Description {

		/**
		 * The description of the property (provide not more than one sentence)
		 */
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface Label {

		String value();
	}

	/**
	 * Indicates that the default converted token name for this property should be overridden to the given value.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(value = ElementType.METHOD)
	public @interface Token {

		String value();
	}

	/**
	 * Throws ValidationException if a required property is null.
	 * @throws ValidationException is thrown if validation fails
	 */
	public void validate() throws ValidationException {
		// Checks every property found for the runtime class, so subclasses are validated against
		// their own properties.
		validate(ValidateBeanUtils.getValidateBeanProperties(this.getClass()));
	}

	/**
	 * Checks only that required properties are non-null, and properties without a read method are
	 * skipped. The first failure throws, so later properties go unchecked. Reflection failures
	 * surface as an unchecked RuntimeException rather than a ValidationException.
	 */
	protected final <B extends ValidateBean> void validate(Set<? extends ValidateBeanProperty<B>> validateBeanProps) throws ValidationException {
		for (ValidateBeanProperty<B> validateBeanProp : validateBeanProps) {
			// Assert that required properties cannot be null
			try {
				if (validateBeanProp.isRequired() && (validateBeanProp.beanProp.getReadMethod() != null) &&
						(validateBeanProp.beanProp.getReadMethod().invoke(this) == null)) {
					throw new ValidationException("Bean Property is required ", validateBeanProp);//$NON-NLS-1$
				}
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException("Could not introspect ValidateBean", e); //$NON-NLS-1$
			}
			catch (InvocationTargetException e) {
				throw new RuntimeException("Could not introspect ValidateBean", e); //$NON-NLS-1$
			}
		}
	}

	public static class ValidationException extends CollabClientException {
		private static final long serialVersionUID = 1L;
		private ValidateBeanProperty<?> validateBeanProperty = null;

		public ValidationException(String message) {
			super(message);
		}

		public ValidationException(String message, Throwable e) {
			super(message, e);
		}

		/**
		 * The property name is appended to the message, e.g. "Bean Property is required url".
		 */
		public ValidationException(String message, ValidateBeanProperty<?> validateBeanProp) {
			super(message + validateBeanProp.beanProp.getName());
			validateBeanProperty = validateBeanProp;
		}

		public ValidateBeanProperty<?> getValidateBeanProperty() {
			return validateBeanProperty;
		}

		/**
		 * Null when the exception was built without a property.
		 */
		public String getPropName() {
			return (validateBeanProperty == null) ? null : validateBeanProperty.beanProp.getName();
		}
	}
}
