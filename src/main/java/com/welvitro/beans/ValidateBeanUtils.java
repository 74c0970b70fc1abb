/*
 * Derives per-property metadata from the setter annotations of ValidateBean subclasses, caches it
 * per class, and uses it to copy values between string-keyed maps and bean instances.
 * getValidateBeanProperties builds one ValidateBeanProperty per writable property and keeps the
 * set in a shared cache. loadFromMap lowercases map keys and strips their hyphens, then feeds
 * matching entries through set, or through setSecure for secure password keys, and returns the
 * entries it did not use. saveToMap reads each property with get and writes values that are
 * non-null and differ from the defaults back under the normalized token or the secure UTF-8 key.
 * The static initializer registers Commons BeanUtils converters globally, and the conversions in
 * set rely on them.
 */
package com.welvitro.beans;

import com.google.common.collect.Ordering;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Hashing;
import com.welvitro.util.LoggingUtils;
import com.welvitro.util.URIUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.beans.PropertyDescriptor;
import java.beans.Transient;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FileConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;
import org.apache.commons.beanutils.converters.StringConverter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateBeanUtils {
	
	/**
	 * Sorts SCM systems by the locale-sensitive collation of their names, with null first. The
	 * nullsFirst wrapper lets the TreeMap in getValidateBeanPropertiesByScm accept the null key
	 * that groups properties not tied to any SCM; without it the inner compare would call getName
	 * on null.
	 */
	public static final Comparator<IScmSystem> PROPS_BY_SCM_COMPARATOR = Ordering.
				from(new Comparator<IScmSystem>() {
						@Override
						public int compare(IScmSystem o1, IScmSystem o2) {
							return Collator.getInstance().compare(o1.getName(), o2.getName());
						}}).
				nullsFirst();
	
	/**
	 * Only static members are meant to be used, so the constructor is protected: other packages
	 * can subclass the class but cannot create it directly.
	 */
	protected ValidateBeanUtils() {}
	
	/**
	 * Immutable metadata for one writable bean property, all read once from annotations on the
	 * setter. Natural ordering is by explicit order, then by label, which drives the TreeSets
	 * built in getValidateBeanPropertiesByScm.
	 */
	public static class ValidateBeanProperty<B extends ValidateBean> implements Comparable<ValidateBeanProperty<B>> {
		public final PropertyDescriptor beanProp;
		public final Class<? extends B> beanType;
		/**
		 * Indicates whether or not the customer is required to supply a value for this property if no default is available
		 * e.g. from an ENV( ) call.  Typically, choice lists and checkboxes have a default.
		 */
		public final boolean required;
		/**
		 * Indicates a property which should not be prompted for and should not be inherited on the customer page.
		 * It instead should only be edited on the power customer page.
		 * A property should not be referenced anywhere in the HTML unless it is explicitly hidden from the customer.
		 */
		public final boolean undocumented;
		private final Set<ValidateBean.ClientAffinity.Client> affinity;
		public final String token;
		public final String label;
		public final String description;
		public final ValidateBean.BooleanStyleType booleanStyle;
		public final IScmSystem scm;
		/** @deprecated Use {@link #secureKeyNameUtf8} instead */
		@Deprecated
		public final String secureKeyName; 
		public final String secureKeyNameUtf8;
		public final Integer order;
				
		/**
		 * The descriptor must have a write method, because every annotation is read from it;
		 * getValidatableBeanProperties supplies only such descriptors. Misconfigured annotations
		 * fail here with a RuntimeException, so a bad bean class fails the first time its
		 * properties are requested.
		 */
		public ValidateBeanProperty(PropertyDescriptor writableBeanProp, Class<? extends B> beanType) {
			Method setter = writableBeanProp.getWriteMethod();
			
			ValidateBean.Token tokenAnnotation = setter.getAnnotation(ValidateBean.Token.class);
			if (tokenAnnotation != null) {
				this.token = tokenAnnotation.value();
				// containsNone is true when the token has no space, newline or tab, so any of
				// those three characters rejects the override.
				if (!StringUtils.containsNone(this.token, new char[] { ' ', '\n', '\t' })) {
					throw new RuntimeException("Property @Token override '"+this.token+"' must not contain whitespace");
				}
			}
			else {
				String camelName = writableBeanProp.getName();
				this.token = toHyphenSeparated(camelName);
			}
			
			ValidateBean.Label labelAnnotation = setter.getAnnotation(ValidateBean.Label.class);
			this.label = (labelAnnotation == null) ? WordUtils.capitalizeFully(this.token) : labelAnnotation.value(); 
			
			ValidateBean.Description descriptionAnnotation = setter.getAnnotation(ValidateBean.Description.class);
			String tempDescription = (descriptionAnnotation == null) ? null : descriptionAnnotation.value();
			// Capitalize and removeEnd both pass null through, so a missing description stays
			// null; "checks the server." becomes "Checks the server".
			tempDescription = StringUtils.capitalize(tempDescription);
			tempDescription = StringUtils.removeEnd(tempDescription, ".");
			this.description = tempDescription;
			
			ValidateBean.Ordering orderingAnnotation = setter.getAnnotation(ValidateBean.Ordering.class);
			this.order = (orderingAnnotation == null) ? null : Integer.valueOf(orderingAnnotation.value());
			
			// A property is required unless marked @Optional, and an @Undocumented property must
			// also be optional or construction fails.
			this.required = !setter.isAnnotationPresent(ValidateBean.Optional.class);
			this.undocumented = setter.isAnnotationPresent(ValidateBean.Undocumented.class);
			if (this.undocumented && this.required) {
				throw new RuntimeException("@Undocumented Property "+this.token+" must also be @Optional");
			}
			
			ValidateBean.ClientAffinity clientAffinityAnnotation = setter.getAnnotation(ValidateBean.ClientAffinity.class);
			if (clientAffinityAnnotation != null) {
				// Excludes are removed after includes are added, so a client listed in both ends
				// up excluded.
				Set<ValidateBean.ClientAffinity.Client> tempClientAffinity = EnumSet.noneOf(ValidateBean.ClientAffinity.Client.class);
				tempClientAffinity.addAll(Arrays.asList(clientAffinityAnnotation.includes()));
				tempClientAffinity.removeAll(Arrays.asList(clientAffinityAnnotation.excludes()));
				this.affinity = Collections.unmodifiableSet(tempClientAffinity);
			}
			else {
				this.affinity = ValidateBean.ClientAffinity.Client.ALL;
			}
			
			ValidateBean.ScmSpecific scmSpecificAnnotation = setter.getAnnotation(ValidateBean.ScmSpecific.class);
			if (scmSpecificAnnotation != null) {
				// The annotation value is resolved through ScmUtils, and a token it cannot resolve
				// fails construction rather than leaving scm null.
				this.scm = ScmUtils.getScmSystemFromToken(scmSpecificAnnotation.value());
				if (this.scm == null) {
					throw new RuntimeException("@ScmSpecific annotation '" + scmSpecificAnnotation.value() +
							"' could not be resolved to an SCM System");
				}
			} 
			else {
				this.scm = null;
			}
			
			ValidateBean.BooleanStyle booleanStyleAnnotation = setter.getAnnotation(ValidateBean.BooleanStyle.class);
			// This is an exact match on the Boolean wrapper; primitive types never get here
			// because getValidatableBeanProperties rejects them. Boolean properties default to
			// FLAG style.
			if (Boolean.class == writableBeanProp.getPropertyType()) {
				this.booleanStyle = booleanStyleAnnotation == null ? ValidateBean.BooleanStyleType.FLAG : booleanStyleAnnotation.value();
			}
			else {
				if (booleanStyleAnnotation != null) {
					throw new RuntimeException("@BooleanStyle should only be set on boolean-typed properties");
				}
				this.booleanStyle = null;
			}

			ValidateBean.Password passwordAnnotation = setter.getAnnotation(ValidateBean.Password.class);
			if (passwordAnnotation != null) {
				// With a blank override the key comes from the token: token "api-key" gives
				// "api-key-secure" and then "api-key-secure-utf8".
				if (StringUtils.isNotBlank(passwordAnnotation.secureKeyNameOverride())) {
					this.secureKeyName = passwordAnnotation.secureKeyNameOverride();
				}
				else {
					this.secureKeyName = this.token + "-secure";
				}
				this.secureKeyNameUtf8 = this.secureKeyName + "-utf8";
			}
			else {
				this.secureKeyName = null;
				this.secureKeyNameUtf8 = null;
			}
			
			// Ensure the setter and getter don't throw checked exceptions.
			Method getter = writableBeanProp.getReadMethod();
			// The getter may be null here, for an "is" getter on a Boolean property, in which case
			// only the setter's declared exceptions are checked.
			Class<?>[] getterExceptions =  (getter != null) ? getter.getExceptionTypes() : null;
			Class<?>[] exceptions = (Class<?>[]) ArrayUtils.addAll(setter.getExceptionTypes(), getterExceptions);
			for (Class<?> exceptionType : exceptions) {
				// get and set rethrow RuntimeException and Error targets unchanged and wrap
				// anything else, so accessors may declare only unchecked types.
				if (!Error.class.isAssignableFrom(exceptionType) && !RuntimeException.class.isAssignableFrom(exceptionType)) {
					throw new RuntimeException("Property getter and setter must not throw any checked exceptions");
				}
			}
			
			// Assigned last, after every check above has passed.
			this.beanProp = writableBeanProp;
			this.beanType = beanType;
		}
		
		public boolean isRequired() {
			return this.required;
		}
		
		public boolean isUndocumented() {
			return this.undocumented;
		}
		
		public boolean hasAffinity(ValidateBean.ClientAffinity.Client client) {
			return this.affinity.contains(client);
		}
		
		public boolean isScmSpecific() {
			return this.scm != null;
		}
		
		public boolean isPassword() {
			return this.secureKeyNameUtf8 != null; 
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
		}

		/**
		 * Null order counts as Integer.MAX_VALUE: order 1 against no order gives a negative
		 * result, so the ordered property comes first. Equal orders fall back to collated labels,
		 * and two properties with the same order and an equal label compare as 0, so a TreeSet
		 * keeps only one of them.
		 */
		@Override
		public int compareTo(ValidateBeanProperty<B> p) {
			int a = this.order == null ? Integer.MAX_VALUE : this.order;
			int b = p.order == null ? Integer.MAX_VALUE : p.order;
			int cmp = CompareUtils.compare(a, b);
			if (cmp == 0) {
				cmp = Collator.getInstance().compare(this.label, p.label);
			}
			return cmp;
		}

		/**
		 * Equality and hash are identity-based, as in Object, so a HashSet never merges two
		 * distinct instances, even if they wrap the same descriptor.
		 */
		@Override
		public int hashCode() {
			return super.hashCode();
		}

		@Override
		public boolean equals(Object other) {
			return super.equals(other);
		}
	}
	
	
	/**
	 * Keyed by the concrete bean class and shared between threads. Once stored, an entry is reused
	 * by every later call.
	 */
	private static final Map<Class<? extends ValidateBean>, Set<?>> CACHE = new ConcurrentHashMap<Class<? extends ValidateBean>, Set<?>>();

	/**
	 * Returns the cached set object itself, shared by every caller, in HashSet order. On a miss it
	 * introspects the class, wraps each validatable descriptor, and stores the set under the exact
	 * runtime class passed in, so subclasses get their own entries.
	 */
	@SuppressWarnings("unchecked")
	public static <B extends ValidateBean> Set<ValidateBeanProperty<B>> getValidateBeanProperties(Class<? extends B> beanType) {
			// First check the cache for an existing mapping.
			Set<ValidateBeanProperty<B>> validateBeanProps = (Set<ValidateBeanProperty<B>>) CACHE.get(beanType);
			if (validateBeanProps == null) {
				validateBeanProps = new HashSet<ValidateBeanProperty<B>>();

				PropertyDescriptor[] beanProps = PropertyUtils.getPropertyDescriptors(beanType);
				// Any construction failure in the loop below propagates before the put, so a
				// misconfigured class is never cached and fails again on each call.
				List<PropertyDescriptor> writableBeanProps = getValidatableBeanProperties(beanType, beanProps);
				for (PropertyDescriptor writableBeanProp : writableBeanProps) {
					validateBeanProps.add(new ValidateBeanProperty<B>(writableBeanProp, beanType));
				}
				CACHE.put(beanType, validateBeanProps);
			}
			return validateBeanProps;
	}	
	
	/**
	 * Linear scan with a case-insensitive token match; hyphens still count here, unlike in
	 * loadFromMap, and null is returned when nothing matches.
	 */
	public static <B extends ValidateBean> ValidateBeanProperty<B> getValidateBeanProperty(String token, Class<? extends B> beanType) {
		for (ValidateBeanProperty<B> prop : ValidateBeanUtils.<B>getValidateBeanProperties(beanType)) {
			if (prop.token.equalsIgnoreCase(token)) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * Groups properties by SCM system: non-SCM properties sit under the null key, which sorts
	 * first, and each group is a TreeSet in compareTo order.
	 */
	public static <B extends ValidateBean> SortedMap<IScmSystem, SortedSet<ValidateBeanProperty<B>>> getValidateBeanPropertiesByScm(Class<? extends B> beanType) {
		Set<ValidateBeanProperty<B>> allProps = getValidateBeanProperties(beanType);
		
		SortedMap<IScmSystem, SortedSet<ValidateBeanProperty<B>>> propsByScm = new TreeMap<IScmSystem, SortedSet<ValidateBeanProperty<B>>>(PROPS_BY_SCM_COMPARATOR);
		for (ValidateBeanProperty<B> prop : allProps) {
			// containsKey and put with a null key work only because PROPS_BY_SCM_COMPARATOR
			// handles null.
			if (!propsByScm.containsKey(prop.scm)) {
				propsByScm.put(prop.scm, new TreeSet<ValidateBeanProperty<B>>());
			}
			propsByScm.get(prop.scm).add(prop);
		}
		
		return propsByScm;
	}

	/**
	 * Keeps only properties with a setter that is not marked with java.beans.Transient. Each kept
	 * property must also have a reachable getter and a non-primitive type; otherwise a
	 * RuntimeException is thrown instead of the property being skipped.
	 */
	protected static List<PropertyDescriptor> getValidatableBeanProperties(Class<? extends ValidateBean> bean, PropertyDescriptor[] beanProps) {
		List<PropertyDescriptor> validatableBeanProps = new ArrayList<PropertyDescriptor>(beanProps.length);
		for (PropertyDescriptor beanProp : beanProps) {
			if (beanProp.getWriteMethod() != null && beanProp.getWriteMethod().getAnnotation(Transient.class) == null) {
				try {
					// getReadMethod's lookup failures and a null result all end in the same
					// message, so the caller sees one error for any getter problem.
					if (getReadMethod(beanProp, bean) == null) {
						throw new RuntimeException("Property "+beanProp.getName()+" does not have an accessible getter method");
					}
				}
				catch (SecurityException e) {
					throw new RuntimeException("Property "+beanProp.getName()+" does not have an accessible getter method");
				}
				catch (NoSuchMethodException e) {
					throw new RuntimeException("Property "+beanProp.getName()+" does not have an accessible getter method");
				} 
				// Object types let a property hold null, which saveToMap treats as unset and
				// skips.
				if (beanProp.getPropertyType().isPrimitive()) {
					throw new RuntimeException("Property "+beanProp.getName()+" type must not be primitive");
				}
				validatableBeanProps.add(beanProp);
			}
		}
		return validatableBeanProps;
	}
      
    /**
     * Resolves the getter against the runtime class of beanObj, invokes it, and unwraps reflective
     * failures so callers see the getter's own unchecked exception.
     */
    public static <B extends ValidateBean> Object get(ValidateBeanProperty<? super B> vBeanProp, B beanObj) {
		try {
			Method getter = getReadMethod(vBeanProp.beanProp, beanObj.getClass());
			return getter.invoke(beanObj,   (Object[]) null);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// getTargetException may be null, in which case the InvocationTargetException itself
			// is rethrown or wrapped.
			Throwable eTarget;
			if (e.getTargetException() != null) {
				eTarget = e.getTargetException();
			}
			else {
				eTarget = e;
			}
			if(eTarget instanceof RuntimeException) {
				throw (RuntimeException)eTarget;
			} if (eTarget instanceof Error) {
				throw (Error)eTarget;
			}
			else {
				throw new RuntimeException("Unexpected checked Throwable reading bean property " + vBeanProp.token, eTarget);
			}
		}
	}

    /**
     * Returns the descriptor's read method, or for a Boolean property without one, the public
     * "isName" method found by name. It throws NoSuchMethodException when that lookup fails, and
     * returns null for other types that have no getter.
     */
    private static Method getReadMethod(PropertyDescriptor beanProp, Class<?> bean) throws SecurityException, NoSuchMethodException {
    	Method getter = beanProp.getReadMethod();
    	// Introspection does not treat an "is" getter as the read method of a Boolean (object) property,
    	// so look it up by name instead.
		if ((getter == null) && (beanProp.getPropertyType() == Boolean.class)) {
			getter = bean.getMethod("is" + StringUtils.capitalize(beanProp.getName()));
		}
		return getter;
	}

	/**
	 * Strict variant: the first conversion failure propagates as ValidateBeanConversionException.
	 */
	public static <V> Map<String, V> loadFromMap(Map<String, V> map, ValidateBean bean) 
		throws ValidateBeanConversionException, GeneralSecurityException {
		return loadFromMap(map, bean, true);
	}
	
	/**
	 * Lenient variant: per-property conversion failures are logged and skipped. A checked
	 * exception that still escapes is wrapped in RuntimeException.
	 */
	public static <V> Map<String, V> loadFromMapBestEffort(Map<String, V> map, ValidateBean bean) {
		try {
			return loadFromMap(map, bean, false);
		} catch (ValidateBeanConversionException e) {
			throw new RuntimeException(e);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Runs in three steps: normalize the input keys, match every bean property against them
	 * (secure keys first, then the plain token), and return a copy of the input minus the entries
	 * used. The input map itself is never modified.
	 */
	private static <V, B extends ValidateBean> Map<String, V> loadFromMap(Map<String, V> map, B bean,
				boolean throwOnError) throws ValidateBeanConversionException, GeneralSecurityException {
		if (log.isDebugEnabled()) {
			log.debug("Loading bean " + bean + " from map");
			LoggingUtils.logMap(log, map);
			}
		
		// Ensure the original map given to this method isn't modified
		// Normalize the keys so that it's easier to match them with the bean properties
		// and keep track of the original keys so that we can update the real map later
		Map<String, Object> normalizedMap = new HashMap<String, Object>();
		// Maps each normalized key back to the caller's spelling so consumed entries can be
		// removed from mapRemaining. If two keys normalize alike, such as "Server-Url" and
		// "serverurl", the one iterated last wins in both maps.
		Map<String, String> normalizedToOriginalMap = new HashMap<String, String>();
		for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
			String original = entry.getKey();
			String normalized = normalize(original);
			normalizedMap.put(normalized, entry.getValue());
			normalizedToOriginalMap.put(normalized, original);
		}
						
		if (log.isDebugEnabled()) {
			log.debug("normalized map");
			LoggingUtils.logMap(log, normalizedMap);
			}

		// Keeps the caller's original keys and values; entries are removed by original key as
		// properties consume them, including entries whose conversion failed in lenient mode.
		Map<String, V> mapRemaining = new HashMap<String, V>(map);
					
		// The runtime class is cast to satisfy the generic signature; properties come from the
		// shared cache.
		for (ValidateBeanProperty<? super B> prop : ValidateBeanUtils.<B>getValidateBeanProperties((Class<? extends B>) bean.getClass())) {
			// The UTF-8 secure key takes precedence: when both secure keys are present, only the
			// UTF-8 entry is applied and removed, and the native one stays in mapRemaining.
			if (prop.isPassword()) {
				String normalizedSecureKey = ValidateBeanUtils.normalize(prop.secureKeyName);
				String normalizedSecureKeyUtf8 = ValidateBeanUtils.normalize(prop.secureKeyNameUtf8);
				
				boolean hasSecureKey = normalizedMap.containsKey(normalizedSecureKey);
				boolean hasSecureKeyUtf8 = normalizedMap.containsKey(normalizedSecureKeyUtf8);
				
				if (hasSecureKeyUtf8) {
					log.debug("normalized map contains secure normalized utf-8 property " + normalizedSecureKeyUtf8);
					Object rawSecureValue = normalizedMap.get(normalizedSecureKeyUtf8);
					log.debug("(not logging secure value)");
					try {
						ValidateBeanUtils.setSecure(prop, rawSecureValue, bean, EncodingFormat.UTF8);
					}
					catch (ValidateBeanConversionException e) {
						if (throwOnError) {
							throw e;
						}
						log.warn("Error loading property '" + prop.secureKeyNameUtf8 + "' from map", e);
					}
					// Removed whether or not the conversion succeeded, so a failed entry in
					// lenient mode is not returned as unconsumed.
					mapRemaining.remove(normalizedToOriginalMap.get(normalizedSecureKeyUtf8));
				}
				else if (hasSecureKey) {
						log.debug("normalized map contains secure normalized property " + normalizedSecureKey);
						Object rawSecureValue = normalizedMap.get(normalizedSecureKey);
						log.debug("(not logging secure value)");
						try {							
							ValidateBeanUtils.setSecure(prop, rawSecureValue, bean, EncodingFormat.NATIVE);
						} 
						catch (ValidateBeanConversionException e) {
							if (throwOnError) {
								throw e;
							}
							log.warn("Error loading property '" + prop.secureKeyName + "' from map", e);
						}
						catch (GeneralSecurityException e) {
							if (throwOnError) {
								throw e;
							}
							log.warn("Error loading property '" + prop.secureKeyName + "' from map", e);
						}
						mapRemaining.remove(normalizedToOriginalMap.get(normalizedSecureKey));
				}	
			}
				
			// The plain token is checked for every property, passwords included, so a plain entry
			// for a password is applied after any secure entry and overwrites it.
			String normalizedProp = ValidateBeanUtils.normalize(prop.token);	

			if (normalizedMap.containsKey(normalizedProp)) {
				log.debug("normalized map contains normalized property " + normalizedProp);
				Object rawValue = normalizedMap.get(normalizedProp);
								
				if (!prop.isPassword()) {
					log.debug("raw value of property in map is " + rawValue);
				}
				else {
					log.debug("raw value of property in map is (not logging secure value)");
				}
				try {
					ValidateBeanUtils.set(prop, rawValue, bean);
				}
				catch (ValidateBeanConversionException e) {
					if (throwOnError) {
						throw e;
					}
					log.warn("Error loading property '" + prop.token + "' from map", e);
				}
				mapRemaining.remove(normalizedToOriginalMap.get(normalizedProp));
			}
		}		
		
		if (log.isDebugEnabled()) {
			log.debug("map remaining: " + mapRemaining);
		}
		return mapRemaining;
	}

	/**
	 * Charset choice for secure values: NATIVE is the JVM default charset captured at class
	 * initialization, and UTF8 is fixed. Encoding failures give an empty array or string instead
	 * of an exception.
	 */
	enum EncodingFormat {
		NATIVE(Charset.defaultCharset()), UTF8(Charset.forName("UTF-8"));
		private final Charset charset;
		EncodingFormat(Charset charset) {
			this.charset = charset;
		}
		
		public byte[] getStringBytes(String s) {
			try {
				return s.getBytes(charset.name());
			}
			catch (UnsupportedEncodingException e) {
				return ArrayUtils.EMPTY_BYTE_ARRAY;
			}
		}
		
		public String getStringFromBytes(byte[] buf) {
			try {
				return new String(buf, charset.name());
			}
			catch (UnsupportedEncodingException e) {
				return "";
			}	
		}
		
	}
	
	/**
	 * Decodes each secure string and passes the result to set. The hex text becomes bytes,
	 * Hashing.getSecureHash with false gives hex, that hex becomes bytes, and the bytes become a
	 * string in the chosen charset. Any null along the way gives an empty string rather than an
	 * error. Types other than String, String[] or List throw IllegalArgumentException, which
	 * loadFromMap does not catch.
	 */
	@SuppressWarnings("unchecked")
	static <B extends ValidateBean> void setSecure(ValidateBeanProperty<? super B> prop, Object rawSecureValue, B bean, EncodingFormat encoding)
			throws ValidateBeanConversionException, GeneralSecurityException {
		Object rawValue;
		if ( rawSecureValue instanceof String) {	

			String plainHex = null;
			byte[] plainBytes = null;
			// A null from the first hex decode skips getSecureHash, and a null hex from it skips
			// the second decode, so either case ends in an empty string below.
			byte[] cipherBytes = Hashing.getBytesFromHex((String)rawSecureValue);			
			if ( cipherBytes != null) {
				plainHex = Hashing.getSecureHash(cipherBytes, false);
			}
			
			if ( plainHex != null) {
				plainBytes = Hashing.getBytesFromHex(plainHex);
			}

			if (plainBytes == null) {
				rawValue = "";
			} else {
				rawValue = encoding.getStringFromBytes(plainBytes);
			}
		}
		else if (rawSecureValue instanceof String[]) {	
			// The output array has the same length as the input, with each element decoded
			// independently as in the single-string case.
			rawValue = new String[((String[])rawSecureValue).length];
			for (int i = 0; i < ((String[])rawSecureValue).length; i++) {	
				String plainHex = null;
				byte[] plainBytes = null;
				byte[] cipherBytes = Hashing.getBytesFromHex(((String[])rawSecureValue)[i]);
				if ( cipherBytes != null) {
					plainHex = Hashing.getSecureHash(cipherBytes, false);
				}
				
				if ( plainHex != null) {
					plainBytes = Hashing.getBytesFromHex(plainHex);
				}
				
				if (plainBytes == null) {
					((String[])rawValue)[i] = "";
				} else {
					((String[])rawValue)[i] = encoding.getStringFromBytes(plainBytes);
				}
			}
		}
		else if (rawSecureValue instanceof List<?>) {
			String[] rawSecureStringArrayValue;
			try {
				// A list holding a non-String element fails here with ArrayStoreException, which
				// is reported as a conversion error for this property.
				rawSecureStringArrayValue = ((List<String>)rawSecureValue).toArray(new String[((List<?>)rawSecureValue).size()]);				
			}
			catch (ArrayStoreException e) {
				throw new ValidateBeanConversionException(prop, rawSecureValue.toString(), e.getMessage());
			}
			rawValue = new String[rawSecureStringArrayValue.length];
			for (int i = 0; i < rawSecureStringArrayValue.length; i++) {
				
				String plainHex = null;
				byte[] plainBytes = null;
				byte[] cipherBytes = Hashing.getBytesFromHex(rawSecureStringArrayValue[i]);
				if ( cipherBytes != null) {
					plainHex = Hashing.getSecureHash(cipherBytes, false);
				}
				
				if ( plainHex != null) {
					plainBytes = Hashing.getBytesFromHex(plainHex);
				}
				
				if (plainBytes == null) {
					((String[])rawValue)[i] = "";
				} else {
					((String[])rawValue)[i] = encoding.getStringFromBytes(plainBytes);
				}
			}
		}
		else {
			throw new IllegalArgumentException("Value must be String, String [], or List<String>");
		}
		ValidateBeanUtils.set(prop, rawValue, bean);
	}
	
	/**
	 * Converts a String, String[] or List of strings to the property type through the ConvertUtils
	 * registry set up in the static initializer, then calls the setter. Conversion failures become
	 * ValidateBeanConversionException; a setter's unchecked exceptions propagate unchanged.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked"})
	public static <B extends ValidateBean> void set(ValidateBeanProperty<? super B> prop, Object rawValue, B bean)
			throws ValidateBeanConversionException {
		// Use the standard conversion facility to convert the value to property's type
		Object typedValue;
		Level convertUtilsLogLevel = null;
		try {
			// For passwords, we disable all logging of ConvertUtils conversions.
			if (log.isDebugEnabled() && prop.isPassword()) {				
				// Only when debug is on and the property is a password, ConvertUtils logging is
				// raised to CONFIG and the returned level is kept for the finally block, so
				// secrets do not reach debug output.
				convertUtilsLogLevel = LoggingUtils.setLogLevel(ConvertUtils.class, Level.CONFIG);
			}
			if (rawValue instanceof String) {
				typedValue = ConvertUtils.convert((String)rawValue, prop.beanProp.getPropertyType());
			}
			else if (rawValue instanceof String[]) {
				typedValue = ConvertUtils.convert((String[])rawValue, prop.beanProp.getPropertyType());
			}
			else if (rawValue instanceof List) {
				String[] rawStringArrayValue;
				try {
					rawStringArrayValue = ((List<String>)rawValue).toArray(new String[((List<?>)rawValue).size()]);
				}
				catch (ArrayStoreException e) {
					throw new ValidateBeanConversionException(prop, rawValue.toString(), e.getMessage());
				}
				typedValue = ConvertUtils.convert(rawStringArrayValue, prop.beanProp.getPropertyType());
			}
			else {
				// Any other type, null included, is rejected; this IllegalArgumentException is not
				// a ConversionException, so it bypasses the wrapping catch below.
				throw new IllegalArgumentException("Value must be String, String [], or List<String>");
			}
		}
		catch (ConversionException e) {
			throw new ValidateBeanConversionException(prop, rawValue.toString(), e.getMessage());
		}
		finally {
			// The same condition as when the level was changed decides the restore, so the saved
			// level is put back even when conversion fails.
			if (log.isDebugEnabled() && prop.isPassword()) {				
				LoggingUtils.setLogLevel(ConvertUtils.class, convertUtilsLogLevel);
			}
		}	
		if (!prop.isPassword()) {
			log.debug("converted raw value in to typed value: " + typedValue);
		} 
		else {
			log.debug("converted raw value in to typed value: (not logging secure value)");
		}
		
		// And now store the converted value in to the Bean
		try {
			// The setter is invoked with the converted value, which may be null when a registered
			// converter returns null.
			prop.beanProp.getWriteMethod().invoke(bean, typedValue);
		}
		catch (IllegalArgumentException e) {			
			throw new RuntimeException("Could not write bean property " + prop.token, e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException("Could not write bean property " + prop.token, e);
		}
		catch (InvocationTargetException e) {
			Throwable eTarget;
			if (e.getTargetException() != null) {
				eTarget = e.getTargetException();
			}
			else {
				eTarget = e;
			}
			if(eTarget instanceof RuntimeException) {
				throw (RuntimeException)eTarget;
			} if (eTarget instanceof Error) {
				throw (Error)eTarget;
			}
			else {
				throw new RuntimeException("Unexpected checked Throwable writing bean property " + prop.token, eTarget);
			}
		}
		log.debug("loaded typed value in to bean");
	}

	/**
	 * Strict variant: a GeneralSecurityException from hashing a password propagates.
	 */
	public static <B extends ValidateBean> void saveToMap(Map<? super String, ? super String> map, B bean, B defaults)
			throws GeneralSecurityException {
		saveToMap(map, bean, defaults, true);
	}
	
	/**
	 * Lenient variant: hashing failures are logged and that password is skipped.
	 */
	public static <B extends ValidateBean> void saveToMapBestEffort(Map<? super String, ? super String> map, B bean, B defaults) {
		try {
			saveToMap(map, bean, defaults, false);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes into the caller's map without clearing it, so entries for skipped properties keep
	 * whatever was there. Non-password values go under the normalized token, and "server-url" is
	 * stored as "serverurl". Passwords go under secureKeyNameUtf8 as spelled; loadFromMap
	 * normalizes both sides, so the round trip still matches.
	 */
	private static <B extends ValidateBean> void saveToMap(Map<? super String, ? super String> map, B bean, B defaults, boolean throwOnError)
			throws GeneralSecurityException {
		for (ValidateBeanProperty<? super B> prop : ValidateBeanUtils.<B>getValidateBeanProperties((Class<? extends B>) bean.getClass())) {
			String propKey = ValidateBeanUtils.normalize(prop.token);
			
			Object realValue = ValidateBeanUtils.get(prop, bean);
			// Properties that are null, or equal to the same property read from defaults, are left
			// out; with null defaults only null values are skipped.
			if (realValue == null || (defaults != null && realValue.equals(ValidateBeanUtils.get(prop, defaults)))) {
				continue;
			}
			String propValue = realValue.toString();
			
			// Passwords are stored only under the UTF-8 secure key, using Hashing.getSecureHash
			// with true on the UTF-8 bytes; the plain token key is never written for them.
			if (prop.isPassword()) {
				try {
					map.put(prop.secureKeyNameUtf8,
					Hashing.getSecureHash(EncodingFormat.UTF8.getStringBytes(propValue), true));
				}
				catch (GeneralSecurityException e) {
					if (throwOnError) {
						throw e;
					}
					log.error("Error encrypting '" + prop.label + "' - skipping", e);
				}
			}
			else {
				map.put(propKey, propValue);
			}
		}
	}

	private static final String HYPHEN = "-";
	
	// Match camel case with words starting (and ending) with either a number or a letter with contiguous uppercase characters cast to lowercase 
	// e.g. HTTPURL => httpurl
	private static final Pattern CAMEL_CASE = Pattern.compile("(?:[0-9]+|(?:[A-Z]?(?:[A-Z]+|[a-z]+)))");
	
	/**
	 * Lowercases with the default locale and strips every hyphen, so "Server-URL" and "serverurl"
	 * match; the input must not be null.
	 */
	static String normalize(String original) {
		String normalized = original.toLowerCase();
		return StringUtils.remove(normalized, HYPHEN);
	}
	
	/**
	 * Joins the regex matches, lowercased, with hyphens: "maxRetries2Count" gives
	 * "max-retries-2-count". Unmatched characters such as underscores are dropped, so "a_b" gives
	 * "a-b". The first find is unchecked, so the input needs at least one letter or digit.
	 */
	static String toHyphenSeparated(String camelCase) {
		Matcher matcher = CAMEL_CASE.matcher(camelCase);
		matcher.find();
		StringBuilder hyphenSeperated = new StringBuilder(matcher.group().toLowerCase());
		while (matcher.find()) {
			hyphenSeperated.append(HYPHEN);
			hyphenSeperated.append(matcher.group().toLowerCase());
		}
		return hyphenSeperated.toString();
	}

	/**
	 * Declared before the static block, so it is assigned first in textual initialization order
	 * and can be used by any code the block triggers.
	 */
	private static Log log = LogFactory.getLog(ValidateBeanUtils.class);
	
	static {
		// The registrations are global to ConvertUtils, so every other ConvertUtils user in the
		// same context sees them too. Each wrapper type and File gets its converter inside
		// NullOnEmpty, and each array type goes to GenericArrayConverter.INSTANCE.
		ConvertUtils.register(new NullOnEmpty(new BooleanConverter()), Boolean.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Boolean[].class);
		
		ConvertUtils.register(new NullOnEmpty(new ByteConverter()), Byte.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Byte[].class);

		ConvertUtils.register(new NullOnEmpty(new CharacterConverter()), Character.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Character[].class);
		
		ConvertUtils.register(new NullOnEmpty(new DoubleConverter()), Double.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Double[].class);
		
		ConvertUtils.register(new NullOnEmpty(new FloatConverter()), Float.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Float[].class);
		
		ConvertUtils.register(new NullOnEmpty(new IntegerConverter()), Integer.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Integer[].class);
		
		ConvertUtils.register(new NullOnEmpty(new LongConverter()), Long.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Long[].class);
		
		ConvertUtils.register(new NullOnEmpty(new ShortConverter()), Short.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Short[].class);
		
		ConvertUtils.register(new NullOnEmpty(new FileConverter()), File.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, File[].class);
		
		// String is the only scalar type registered without the NullOnEmpty wrapper.
		ConvertUtils.register(new StringConverter(), String.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, String[].class);
		
		ConvertUtils.register(new NullOnEmpty(new Converter() {
				@Override
				@SuppressWarnings("rawtypes")
				public Object convert(Class type, Object value) {
					// A URL value passes through; anything else is parsed from its string form and
					// checked by URIUtils.validateUrl. MalformedURLException becomes
					// ConversionException, which set reports as ValidateBeanConversionException.
					if (value instanceof URL) {
						return value;
					}
					try {
						URL url = new URL(value.toString());
						URIUtils.validateUrl(url);
						return url;
					}
					catch (MalformedURLException e) {
						throw new ConversionException(e);
					}
				}
			}), URL.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, URL[].class);
		
		ConvertUtils.register(new NullOnEmpty(new Converter() {
			// Parses only the year-month-day pattern with hyphens, and a ParseException becomes
			// ConversionException just like the URL converter.
			private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

			@Override
			@SuppressWarnings("rawtypes")
			public Object convert(Class type, Object value) {
				if (value instanceof Date) {
					return value;
				}
				try {
					return DATE_FORMAT.parse(value.toString());
				}
				catch (ParseException e) {
					throw new ConversionException(e);
				}
			}
		}), Date.class);
		ConvertUtils.register(GenericArrayConverter.INSTANCE, Date[].class);
	}
}
