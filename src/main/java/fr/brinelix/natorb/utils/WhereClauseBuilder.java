package fr.brinelix.natorb.utils;

import fr.brinelix.natorb.NatOrbQuery;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This object builds the where clause of a HQL query.
 * It observes with the wished properties of object's attributes and prepares the query accordingly.</br>
 * </br>
 * 
 * This supports the following operators : </br>
 * <ul>
 * <li>equal</li>
 * <li>lesser than</li>
 * <li>greater than</li>
 * <li>is null</li>
 * <li>is not null</li>
 * <li>like</li>
 * <li>between</li>
 * <li>between or greater than</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class WhereClauseBuilder<T> implements Serializable {

	/** logger */
	private static final Log log = LogFactory.getLog(WhereClauseBuilder.class);

	/** The field is excluded from the HSQLTemplate */
	public static final int EXCLUDED = -2;

	/** No particular predicate as the field is not null */
	public static final int NONE = -1;

	/** Equal */
	public static final int EQUAL = 0;

	/** Like */
	public static final int LIKE = 1;

	/** Lesser Than */
	public static final int LESSERTHAN = 2;

	/** Greater Than */
	public static final int GREATHERTHAN = 3;

	/** Between */
	public static final int BETWEEN = 4;

	/** Is null */
	public static final int ISNULL = 5;

	/** Is not null */
	public static final int ISNOTNULL = 6;

	/** If no second value exists, equal to GREATHERTHAN. */
	private static final int BETWEEN_GT = 7;
	
	/**
	 * Attached through setData and getData only; it plays no part in building the clause.
	 */
	private Object obj;

	private static final long serialVersionUID = 1L;
	private static final int MIN_OPERATOR = -3; // valid operators must be strictly greater
	private static final int MAX_OPERATOR = 7; // valid operators must be strictly lesser
	public static final String LIKE_SYMBOL = "%";

	private Map<String, PropDesc> propertysMap = null;

	private T entity1 = null;
	private T entity2 = null;

	private String storedWhereClause = null;
	private String orderBy = null;
	private String join = null;

	/**
	 * Default constructor
	 */
	public WhereClauseBuilder() {
	}

	/**
	 * Constructor creating and filling the propertysMap with the one filled entity.<br>
	 * 
	 * @param mainEntity POJO used to create the where clause.
	 */
	public WhereClauseBuilder(T mainEntity) {
		this.setMainEntity(mainEntity);
		buildPropertysMap();
	}

	/**
	 * Constructor creating and filling the propertysMap with the two filled entities.
	 * 
	 * @param mainEntity POJO used to create the where clause.
	 * 
	 * @param secondEntity POJO holding the last property values.
	 */
	public WhereClauseBuilder(T mainEntity, T secondEntity) {
		this.setMainEntity(mainEntity);
		this.setSecondEntity(secondEntity);
		buildPropertysMap();
	}

	/**
	 * Trace
	 * @param msg
	 */
	private static void trace(String msg) {
		log.debug(msg);
	}

	/**
	 * Retrieves a String array (length=2)containing 'MIN' and 'MAX' suffixes.
	 * @return
	 */
	private static String[] getMinMaxSuffixBinds() {
		// These suffixes must stay identical in toHQLString, getPopulatedWhereClause and
		// getPreparedQuery.
		String[] minmax = new String[2];
		minmax[0] = "_Min";
		minmax[1] = "_Max";
		return minmax;
	}
	 
	/**
	 * Retrieves base on the operator integer value, the corresponding string
	 * @param operator
	 * @return
	 */
	private static String getStringOperator(int operator) {
		String stringOperator = " = ";
		switch (operator) {
		case EQUAL:
			stringOperator = " = ";
			break;
		case LIKE:
			stringOperator = " LIKE ";
			break;
		case LESSERTHAN:
			// LESSERTHAN and GREATHERTHAN are inclusive, rendering "<=" and ">=".
			stringOperator = " <= ";
			break;
		case GREATHERTHAN:
			stringOperator = " >= ";
			break;
		case BETWEEN:
			stringOperator = " BETWEEN ";
			break;
		case ISNULL:
			stringOperator = " IS NULL ";
			break;
		case ISNOTNULL:
			stringOperator = " IS NOT NULL ";
			break;
		case BETWEEN_GT:
			stringOperator = " BETWEEN ";
			break;
		case NONE:
			stringOperator = " = ";
			break;
		default:
			stringOperator = " = ";
		}
		return stringOperator;
	}

	/**
	 * Set the main entity for the where clause.
	 */
	private void setMainEntity(T entity) {
		this.entity1 = entity;
	}

	/**
	 * Get the first entity
	 * @return
	 */
	public T getMainEntity() {
		return entity1;
	}

	/**
	 * Get the second entity.
	 * @return
	 */
	public T getSecondEntity() {
		return entity2;
	}


	/**
	 * Set the second entity for the where clause. 
	 */
	private void setSecondEntity(T entity) {
		// The second entity is kept only when the main entity is set, the argument is non-null,
		// and its class is exactly the main entity's class; a subclass is rejected. Otherwise no
		// second values are read.
		if (this.getMainEntity() == null) {
			return;
		}
		if (entity == null) {
			return;
		}
		if (entity.getClass() != entity1.getClass()) {
			return;
		}
		this.entity2 = entity;
	}

	/**
	 * Sets a boolean value to exclude zeroes valued properties.
	 * A property defined to 0 will be excluded from the where clause.
	 * 
	 * @param bExclude - whenever the zero values are included or not
	 */
	public void excludeZeroes(boolean bExclude) {
		for (Map.Entry<String, PropDesc> entry : this.propertysMap.entrySet()) {
			PropDesc pdesc = entry.getValue();

			Class<?> type = pdesc.getType();
			// Only Number subclasses and primitive int are affected; other primitive types keep
			// their current flag.
			if (Number.class.isAssignableFrom(type)) { // Handling all types extending Number.
				pdesc.setEmptyZeroesExcluded(bExclude);
			} else if (int.class.equals(type)) {
				pdesc.setEmptyZeroesExcluded(bExclude);
			}
		}
	}

	/**
	 * Sets a boolean value to exclude null valued properties.
	 * A property defined to null will be excluded from the where clause.
	 * 
	 * @param bExclude - whenever the null values are included or not
	 */
	public void excludeNulls(boolean bExclude) {
		for (Map.Entry<String, PropDesc> entry : this.propertysMap.entrySet()) {
			PropDesc pdesc = entry.getValue();

			pdesc.setNullExcluded(bExclude);
		}
	}

	/**
	 * This sets the same flag that excludeZeroes uses, and does so for every property regardless
	 * of type.
	 */
	public void excludeEmptyString(boolean bExclude) {
		for (Map.Entry<String, PropDesc> entry : this.propertysMap.entrySet()) {
			PropDesc pdesc = entry.getValue();

			pdesc.setEmptyZeroesExcluded(bExclude);
		}
	}

	public void enableLikeStrings(boolean bLike) {
		for (Map.Entry<String, PropDesc> entry : this.propertysMap.entrySet()) {
			PropDesc pdesc = entry.getValue();

			Class<?> type = pdesc.getType();
			// Only String and Date properties are affected.
			if (type == String.class || type == Date.class) {
				pdesc.setLikeEnabled(bLike);
			}
		}
	}

	/**
	 * @param property
	 * @return
	 */
	private PropDesc getPropDesc(String property) {
		PropDesc pdesc = this.propertysMap.get(property);
		if (pdesc == null) {
			// An unknown property name is reported as a NullPointerException carrying the name.
			throw new NullPointerException("This property : " + property + " doesn't exist");
		}
		return pdesc;
	}

	/**
	 * Sets a boolean value to exclude a zeroes valued property (givenThis property) from the where clause. 
	 * @param property - name of the tracked property
	 * @param bExclude - whenever the zero values are included or not
	 */
	public void excludeZeroes(String property, boolean bExclude) {
		getPropDesc(property).setEmptyZeroesExcluded(bExclude);
	}

	/**
	 * Sets a boolean value to exclude a null valued property (givenThis property) from the where clause. 
	 * @param property - name of the tracked property
	 * @param bExclude - whenever the null values are included or not
	 */
	public void excludeNull(String property, boolean bExclude) {
		getPropDesc(property).setNullExcluded(bExclude);
	}

	/**
	 * Sets a boolean value to exclude a properties (givenThis property) from the where clause. 
	 * @param property - name of the tracked property
	 * @param bExclude - whenever the empty String values are included or not
	 */
	public void excludeEmptyString(String property, boolean bExclude) {
		getPropDesc(property).setEmptyZeroesExcluded(bExclude);
	}

	/**
	 * This property (givenThat property) is compared ignoring case
	 * @param property - name of the tracked property
	 */
	public void ignoreCase(String property) {
		getPropDesc(property).setIgnoreCase(true);
	}

	/**
	 * This property (givenThat property) uses the SQL 'like' predicate
	 * @param property - name of the tracked property
	 */
	public void enableLike(String property) {
		getPropDesc(property).setLikeEnabled(true);
	}

	/**
	 * This property will exclude from the where clause the property (givenThat property).
	 * @param property - name of the tracked property
	 */
	public void excludeProperty(String property) {
		getPropDesc(property).setExcluded(true);
	}

	/**
	 * This property will get a greater than condition.
	 * @param property - name of the tracked property
	 */
	public void greaterThan(String property) {
		getPropDesc(property).setOperator(GREATHERTHAN);
	}

	/**
	 * This property will get a lesser than condition.
	 * @param property - name of the tracked property
	 */
	public void lesserThan(String property) {
		getPropDesc(property).setOperator(LESSERTHAN);
	}

	/**
	 * Sets the operator for the property (givenThat property) 
	 * @param property - name of the tracked property
	 * @param operator
	 */
	public void setOperator(String property, int operator) {
		// The bounds are exclusive, so only -2 through 6 pass. BETWEEN_GT (7) is rejected here and
		// can only be set through betweenValuesOrGreaterThan.
		if (operator > MIN_OPERATOR && operator < MAX_OPERATOR) {
			// setExcluded(false) resets the operator to EQUAL, so it has to run before setOperator
			// below, or the chosen operator would be overwritten.
			if (operator == ISNULL || operator == ISNOTNULL) { //Force exclude from emptyZeros test
				getPropDesc(property).setExcluded(false);
				getPropDesc(property).setNullExcluded(false); // force to consider null fields
			}
			getPropDesc(property).setOperator(operator);
		} else {
			log.error("This operator is not valid.");
		}
	}

	/**
	 * Get min and max values from the min and max properties
	 * @param property
	 * @return
	 */
	private Object[] getMinMax(String property) {
		Object[] minmax = new Object[2];
		minmax[0] = getPropDesc(property).getValue1();
		minmax[1] = getPropDesc(property).getValue2();
		return minmax;
	}

	/**
	 * Sets the between predicate to the property.
	 * Find min and max values.
	 * @param property - name of the tracked property
	 */
	public void betweenValues(String property) {
		getPropDesc(property).setOperator(BETWEEN);
	}

	/**
	 * Sets the between predicate (or the greater than) to the property.
	 * Find min and max values.
	 * @param property - name of the tracked property
	 */
	public void betweenValuesOrGreaterThan(String property) {
		getPropDesc(property).setOperator(BETWEEN_GT);
	}

	/**
	 * Sets the property to be 'not null' (givenThat property) 
	 * @param property - name of the tracked property
	 */
	public void setNotNull(String property) {
		// setNullExcluded does not touch the operator, so ISNOTNULL set just above survives.
		PropDesc propDesc = getPropDesc(property);
		propDesc.setOperator(ISNOTNULL);
		propDesc.setNullExcluded(false); // force to consider null fields
	}

	/**
	 * Provides the full name of the property with prefix. 
	 * @param property
	 * @return
	 */
	private String getFullPropName(String property) {
		// The path is the entity's simple class name plus the property key, for example
		// "Order.amount", or "Order.customer.id" for a joined key.
		String fullname = this.getMainEntity().getClass().getSimpleName() + "." + property;
		PropDesc pdesc = this.propertysMap.get(property);
		// The property path is wrapped in upper() only for ignore-case String or Date properties
		// with a first value. This pairs with the upper-casing of values in cleanPropertysMap.
		if (pdesc.isIgnoreCase() && ((pdesc.getValue1() != null))) {
			fullname = "upper(" + fullname + ")";
		}
		return fullname;
	}

	/**
	 * Using reflection, sets all the possible properties in a map.
	 * It uses an inner capsulated class to do so.
	 * Doing so, the class is also ready to handle values between.
	 * It creates also a binding variable name holder.
	 */
	private void buildPropertysMap() {
		PropertyDescriptor[] props = null;
		try {
			Class<?> class1 = getMainEntity().getClass();
			final BeanInfo info = Introspector.getBeanInfo(class1);
			props = info.getPropertyDescriptors();
			AdditionalIntrospection.findMissingMethods(class1, props);
			if (props == null) {
				return;
			}
		} catch (Exception ex) {
			// When introspection fails, propertysMap keeps its previous state. On a first build it
			// stays null, and every method that reads it will throw NullPointerException. The
			// default constructor leaves it null as well.
			log.debug(ex);
			return;
		}

		// A rebuild clears all per-property settings made earlier.
		if (this.propertysMap == null) {
			this.propertysMap = new LinkedHashMap<String, PropDesc>();
		} else {
			this.propertysMap.clear();
		}
		for (PropertyDescriptor prop : props) {
			PropDesc pdesc = new PropDesc();
			String name = prop.getName();
			pdesc.setType(prop.getPropertyType());
			Method meth = prop.getReadMethod();
			if (meth != null) {
				try {
					// If a getter throws, the value stays null and only a debug log is written.
					pdesc.setValue1(meth.invoke(getMainEntity()));
					if (this.getSecondEntity() != null) {
						pdesc.setValue2(meth.invoke(this.getSecondEntity()));
					}
				} catch (Exception ex) {
					log.debug(ex);
				}
			}
			// Introspection reports getClass() as the "class" property, which is excluded here.
			if (pdesc.getType() == Class.class) {
				pdesc.setExcluded(true);
			}
			pdesc.setBindName(":" + name);
			this.propertysMap.put(name, pdesc);
		}
	}

	/**
	 * Clean the propertysMap from unwanted elements. 
	 */
	private void cleanPropertysMap() {
		for (final Iterator<?> it = this.propertysMap.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			PropDesc pdesc = this.propertysMap.get(name);
			
			// External elements value
			if (pdesc.getExternal()) {
				pdesc.setExcluded(true); //External elements are not treated
			}
			// Upper/Lower cases. Only text is upper-cased: a Date keeps its type.
			if (pdesc.isIgnoreCase()) {
				Object value = pdesc.getValue1();
				if (value instanceof String) {
					pdesc.setValue1(value.toString().toUpperCase());
				}
				value = pdesc.getValue2();
				if (value instanceof String) {
					pdesc.setValue2(value.toString().toUpperCase());
				}
			}

			int operator = pdesc.getOperator();
			// handleDate may switch the descriptor to BETWEEN, but the local operator keeps the
			// value read before that call. A midnight EQUAL date therefore still goes through the
			// single-value tests below, while toHQLString and getPreparedQuery see BETWEEN and use
			// both values.
			handleDate(pdesc, operator);

			/** Between **/
			if ((operator == BETWEEN) || (operator == BETWEEN_GT)) {
				try {
					Object[] minmax = getMinMax(name);
					Object min = minmax[0];
					Object max = minmax[1];

					boolean isExcluded = (max != null) && (max instanceof Number) && (max.equals(min)) && (((Number) max).doubleValue() == 0) && pdesc.isEmptyZeroesExcluded();
					// Both are null
					if ((min == null) && (max == null) || isExcluded) {
						pdesc.setOperator(WhereClauseBuilder.EXCLUDED);
						pdesc.setExcluded(true);
						continue;
					}

					// Only min is null
					if (min == null) {
						pdesc.setValue1(max);
						pdesc.setOperator(WhereClauseBuilder.LESSERTHAN);
						log.warn("Changing Between to LesserThan : first value is null.");
					}
					// Only max is null - this can be BetweenValuesOrGreaterThan
					if (max == null) {
						pdesc.setOperator(WhereClauseBuilder.GREATHERTHAN);
						log.warn("Changing Between to GreatherThan : second value is null.");
						continue;
					}
				} catch (IllegalArgumentException e) {
					log.debug(e);
				}
			} else {

				/** Single values **/
				Class<?> cls = pdesc.getType();
				Object value = pdesc.getValue1();
				if (pdesc.isNullExcluded() && value == null) {
					pdesc.setExcluded(true);
					continue;
				}
				if (pdesc.isEmptyZeroesExcluded() && value != null) {

					// Class-typed properties are dropped here as well, on top of the exclusion set
					// in buildPropertysMap.
					if (cls.equals(Class.class)) {
						pdesc.setExcluded(true);
						continue;
					}

					String stringValue = value.toString();

					//Force LIKE operator for joined properties with like enabled
					if (pdesc.isJoined() && pdesc.isLikeEnabled()) {
						pdesc.setOperator(LIKE);
						if (stringValue.contains(LIKE_SYMBOL)) {
							pdesc.setValue1(stringValue + LIKE_SYMBOL);
						}
					}

					if ((cls == String.class) || (cls == Date.class)) {

						// A String or Date whose text is empty after trimming is excluded.
						if ("".equalsIgnoreCase(stringValue.trim())) {
							pdesc.setExcluded(true);
						}
						// A midnight date that handleDate made a one-day range keeps its BETWEEN.
						if (pdesc.isLikeEnabled() && pdesc.getOperator() != BETWEEN) {
							pdesc.setOperator(LIKE);
							if (stringValue.contains(LIKE_SYMBOL)) {
								pdesc.setValue1(stringValue + LIKE_SYMBOL);
							}
						}
					} else {
						if ("".equalsIgnoreCase(stringValue.trim())) {
							pdesc.setExcluded(true);
							continue;
						}

						// Booleans skip the numeric zero test, so false is kept.
						if (value instanceof Boolean) {
							continue; //Booleans are not zeroes values
						}
						double dValue = 0;
						try {
							dValue = Double.parseDouble(stringValue);
						} catch (NumberFormatException e) {
							//this is not a number: an enum value is no zero and is kept
							if (value instanceof Enum) {
								continue;
							}
						}
						if (dValue == 0) {
							pdesc.setExcluded(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Turns a date at midnight into a range covering the whole day.
	 * @param pdesc
	 * @param operator
	 */
	private void handleDate(PropDesc pdesc, int operator) {
		// A Date at exactly 00:00:00.000 with no second value becomes a one-day range. The range
		// starts at that midnight and runs up to, but not including, the next midnight, using the
		// default Calendar time zone. Any non-zero time field leaves the value untouched.
		if (Date.class == pdesc.getType()) {
			if (pdesc.getValue2() == null
					&& (operator == EQUAL // 0: equal
					|| operator == LIKE // 1: like
					|| operator == BETWEEN // 4: between
					)) {
				Date date = (Date) pdesc.getValue1();
				if (date == null) {
					return;
				}
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				int hours = calendar.get(Calendar.HOUR_OF_DAY);
				int minutes = calendar.get(Calendar.MINUTE);
				int seconds = calendar.get(Calendar.SECOND);
				int ms = calendar.get(Calendar.MILLISECOND);
				if (hours != 0) {
					return;
				}
				if (minutes != 0) {
					return;
				}
				if (seconds != 0) {
					return;
				}
				if (ms != 0) {
					return;
				}
				// The DATE field is increased by one and the calendar rolls over month and year
				// ends. Together with setMaxExcluded below, this renders "<" instead of "<=" for
				// the upper bound.
				calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
				pdesc.setValue2(calendar.getTime());

				pdesc.setOperator(WhereClauseBuilder.BETWEEN);
				pdesc.setMaxExcluded(true);
			}
		} else {
			return;
		}
	}

	/**
	 * Build the where clause.
	 * Based on the class attribute type, appends the correct HQL predicate for the property.
	 * Instanciate the PropDesc object to create the corresponding binding variable name. 
	 * @return A Where Clause builded with the given object.
	 */
	private synchronized StringBuilder toHQLString() {
		// Synchronized because building mutates the shared descriptors through cleanPropertysMap.
		StringBuilder builder = new StringBuilder();

		this.cleanPropertysMap();

		boolean first = true;
		for (Iterator<?> iterator = this.propertysMap.keySet().iterator(); iterator.hasNext();) {
			String wc = "";
			String name = (String) iterator.next();
			PropDesc pdesc = this.propertysMap.get(name);
			Object value = pdesc.getValue1();
			Object value2 = pdesc.getValue2();
			int operator = pdesc.getOperator();
			// IS NULL and IS NOT NULL are rendered even when the property is flagged excluded.
			boolean isSpecialOperator = (operator == WhereClauseBuilder.ISNOTNULL || operator == WhereClauseBuilder.ISNULL);
			boolean isExcluded = pdesc.isExcluded();
			if (!isExcluded || isSpecialOperator) {
				// A null value on an included property yields "is null" rather than a bind.
				if ((value == null) && (!isSpecialOperator)) {
					String propName = getFullPropName(name);
					wc = propName + " is null";
				} else {
					String stringOperator = getStringOperator(operator);
					String bindName = pdesc.getBindName();
					if ((operator == WhereClauseBuilder.BETWEEN_GT) && (value2 == null)) {
						String propName = getFullPropName(name);
						wc = propName + ">=" + bindName;
					} else if ((operator == WhereClauseBuilder.BETWEEN) || (operator == WhereClauseBuilder.BETWEEN_GT)) {
						// Bounds bind as the bind name plus a suffix. For example, ":amount"
						// becomes ":amount_Min" and ":amount_Max", which getPreparedQuery fills in
						// under the same names.
						String[] minmax = getMinMaxSuffixBinds();
						String maxOperator = "<=";
						String minOperator = ">=";
						if (pdesc.isMaxExcluded()) {
							maxOperator = "<";
						}
						wc = "(" + getFullPropName(name) + " " + minOperator + " " + bindName + minmax[0] + " and " + getFullPropName(name) + " " + maxOperator + " " + bindName
								+ minmax[1] + ")";
					} else {
						if ((operator == WhereClauseBuilder.ISNOTNULL) || (operator == WhereClauseBuilder.ISNULL)) {
							wc = getFullPropName(name) + stringOperator;
						} else {
							wc = getFullPropName(name) + stringOperator + bindName;
						}
					}
				}
				// Excluded entries leave wc empty and do not consume the "first" flag, so " and "
				// only separates rendered predicates. The empty string is still appended.
				if (first) {
					first = false;
				} else {
					wc = " and " + wc;
				}
			}
			log.trace(wc.trim());
			builder.append(wc);
		}
		return builder;
	}

	/**
	 * Provides the entire where clause including :binding variables.
	 * Checks before if the where clause is not already stored.
	 * @return
	 */
	public String getWhereClause() {
		// A stored clause is returned as-is, without rebuilding. A clause built here is not
		// stored, so each call reruns cleanPropertysMap over descriptors already changed by
		// earlier runs.
		if (this.storedWhereClause != null) {
			return this.storedWhereClause;
		}
		String hqlString = this.toHQLString().toString();
		log.debug("built where clause" + hqlString.trim());
		return hqlString;
	}

	/**
	 * Provides the where clause including entered values.
	 * @return
	 */
	public String getPopulatedWhereClause() {
		String whereClause = getWhereClause();
		for (Map.Entry<String, PropDesc> entry : this.propertysMap.entrySet()) {
			String property = entry.getKey();
			PropDesc pdesc = entry.getValue();
			String actualProperty = property.replaceAll("\\.", "_");
			if (!pdesc.isExcluded) {
				int operator = pdesc.getOperator();
				if ((operator == WhereClauseBuilder.EXCLUDED) || (operator == WhereClauseBuilder.ISNULL) || (operator == WhereClauseBuilder.ISNOTNULL)) {
					continue;
				}
				// LESSERTHAN and GREATHERTHAN placeholders are left as bind names in the returned
				// text.
				if (operator == WhereClauseBuilder.LESSERTHAN) {
					continue;
				}
				if (operator == WhereClauseBuilder.GREATHERTHAN) {
					continue;
				}
				if (operator == WhereClauseBuilder.EQUAL || operator == WhereClauseBuilder.NONE) { //Sets a single value
					Object value1 = pdesc.getValue1();
					// Only the whole bind name is replaced, not the start of a longer one.
					String replacement = ":" + actualProperty + "(?!\\w)";
					// Values are inserted with String.valueOf, so a null becomes the text "null".
					String value = String.valueOf(value1);
					whereClause = whereClause.replaceAll(replacement, Matcher.quoteReplacement(value));
					continue;
				}
				if (operator == WhereClauseBuilder.LIKE) { //Sets a single value with like
					Object value1 = pdesc.getValue1();

					// A String without "%" gets one appended, so "abc" becomes "abc%". The same
					// rule applies when binding in getPreparedQuery.
					if ((value1 != null) && ((value1 instanceof String) && (!((String) value1).contains("%")))) {
						value1 += "%";
					}

					String replacement = ":" + actualProperty + "(?!\\w)";
					String value = String.valueOf(value1);
					whereClause = whereClause.replaceAll(replacement, Matcher.quoteReplacement(value));
					continue;
				}
				if (operator == WhereClauseBuilder.BETWEEN) { //Sets two values
					Object[] minmaxValues = getMinMax(property);

					String[] minmaxBinds = getMinMaxSuffixBinds();
					String replacementMin = ":" + actualProperty + minmaxBinds[0];
					String valueMin = String.valueOf(minmaxValues[0]);
					whereClause = whereClause.replace(replacementMin, valueMin);
					String replacementMax = ":" + actualProperty + minmaxBinds[1];
					String valueMax = String.valueOf(minmaxValues[1]);
					whereClause = whereClause.replace(replacementMax, valueMax);
					continue;
				}
				if (operator == WhereClauseBuilder.BETWEEN_GT) { //Sets two values
					Object[] minmaxValues = getMinMax(property);

					String[] minmaxBinds = getMinMaxSuffixBinds();
					String replacementMin = ":" + actualProperty + minmaxBinds[0];
					String valueMin = String.valueOf(minmaxValues[0]);
					whereClause = whereClause.replace(replacementMin, valueMin);
					String replacementMax = ":" + actualProperty + minmaxBinds[1];
					String valueMax = String.valueOf(minmaxValues[1]);
					whereClause = whereClause.replace(replacementMax, valueMax);
					continue;
				}
			}
		}
		return whereClause;
	}

	/**
	 * Returns the prepared NatOrbQuery by replacing the :binding variables
	 * with the POJO's properties values.
	 * @param query
	 * @return
	 */
	private NatOrbQuery<T> getPreparedQuery(NatOrbQuery<T> query) {
		for (Map.Entry<String, PropDesc> entry : this.propertysMap.entrySet()) {
			String property = entry.getKey();
			PropDesc pdesc = entry.getValue();
			// Parameter names are the map key with dots replaced by underscores, matching the bind
			// names minus the leading colon.
			String actualProperty = property.replaceAll("\\.", "_");
			if (!pdesc.isExcluded) {
				Object value1 = pdesc.getValue1();
				int operator = pdesc.getOperator();
				if ((operator == WhereClauseBuilder.EXCLUDED) || (operator == WhereClauseBuilder.ISNULL) || (operator == WhereClauseBuilder.ISNOTNULL)) {
					continue;
				}
				// A null value is written "is null" in the clause, with nothing to bind.
				if (value1 == null) {
					continue;
				}
				if (operator == WhereClauseBuilder.LESSERTHAN) { //Sets a leastThan value
					query.setObject(actualProperty, value1);
					continue;
				}
				if (operator == WhereClauseBuilder.GREATHERTHAN) { //Sets a greatherThan value
					query.setObject(actualProperty, value1);
					continue;
				}
				if (operator == WhereClauseBuilder.EQUAL || operator == WhereClauseBuilder.NONE) { //Sets a single value
					query.setObject(actualProperty, value1);
					continue;
				}
				if (operator == WhereClauseBuilder.LIKE) { //Sets a single value with like
					if ((value1 != null) && ((value1 instanceof String) && (!((String) value1).contains("%")))) {
						value1 += "%";
					}
					query.setObject(actualProperty, value1);
					continue;
				}
				// Both bounds are bound even when one is null.
				if ((operator == WhereClauseBuilder.BETWEEN) || (operator == WhereClauseBuilder.BETWEEN_GT)) { // Sets two values
					Object[] minmaxValues = getMinMax(property);
					String[] minmaxBinds = getMinMaxSuffixBinds();
					query.setObject(actualProperty + minmaxBinds[0], minmaxValues[0]);
					query.setObject(actualProperty + minmaxBinds[1], minmaxValues[1]);
					continue;
				}
			}
		}
		return query;
	}

	/**
	 * Provides a NatOrbQuery initialized with properties values.
	 * @param orderBy Order by statements of the HQL query
	 * @return
	 */
	public NatOrbQuery<T> getQuery(String orderBy, String joins) {

		Class<T> clazz = (Class<T>) getMainEntity().getClass();
		// getWhereClause runs first as an argument, and through cleanPropertysMap it sets the
		// final operators and exclusions that getPreparedQuery reads. When a stored clause is
		// returned instead, that cleaning is skipped and parameters are bound from the descriptors
		// as they stand.
		NatOrbQuery<T> query = NatOrbUtil.getSession().createOrbQuery(clazz, this.getWhereClause(), orderBy, joins);
		return getPreparedQuery(query);
	}

	/**
	 * Provides a NatOrbQuery initialized with properties values.
	 * This method use the class attributes orderBy and join to build the query. 
	 * @return
	 */
	public NatOrbQuery<T> getQuery() {
		return getQuery(this.orderBy, this.join);
	}

	/**
	 * Performs the count query, prepares the parameters, and return the unique result.
	 * @return The unique result count
	 */
	public int executeCount() {
		// The same ordering applies here: the where clause is built before the parameters are
		// prepared from the descriptors.
		NatOrbQuery<T> query = NatOrbUtil.getSession().createCountQuery((Class<T>) this.getMainEntity().getClass(), this.getWhereClause());
		query = this.getPreparedQuery(query);
		return query.uniqueIntResult();
	}

	/**
	 * @return the stored where clause
	 */
	public String getStoredWhereClause() {
		return this.storedWhereClause;
	}

	/**
	 * Assign the class attribute storedWhereClause on the specified HQL string.
	 * 
	 * @param wc
	 */
	public void setStoredWhereClause(String wc) {
		this.storedWhereClause = wc;
	}

	public void resetWhereClause() {
		this.storedWhereClause = null;
	}

	/**
	 * @return the orderBy
	 */
	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * @param orderBy the orderBy to set
	 */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * @return the join
	 */
	public String getJoin() {
		return join;
	}

	/**
	 * @param join the join to set
	 */
	public void setJoin(String join) {
		this.join = join;
	}

	/**
	 * @param property
	 * @param value
	 */
	public void addProperty(String property, Object value) {
		PropDesc pdesc = this.new PropDesc();
		// A null value becomes an IS NULL test with the default String type.
		if (value == null) {
			pdesc.setOperator(WhereClauseBuilder.ISNULL);
			pdesc.setNullExcluded(false); // force to consider null fields
		} else {
			pdesc.setValue1(value);
			pdesc.setType(value.getClass());
			// Boolean values are excluded, which also sets the operator to EXCLUDED.
			if (pdesc.getType() == Boolean.class) {
				pdesc.setExcluded(true);
			}

			pdesc.setIgnoreCase(false);

			// A String containing "%" switches to LIKE; any other String uses EQUAL. Non-String
			// values keep the default EQUAL.
			if (value instanceof String) {
				// Activate like predicate if % is entered
				if (value.toString().indexOf('%') != -1) {
					pdesc.setLikeEnabled(true);
					pdesc.setOperator(WhereClauseBuilder.LIKE);
				} else {
					pdesc.setLikeEnabled(false);
					pdesc.setOperator(WhereClauseBuilder.EQUAL);
				}
			}
		}
		pdesc.setExternal(true);
		pdesc.setBindName(":" + property);
		// An existing entry with the same key is replaced.
		this.propertysMap.put(property, pdesc);
	}

	public Map<String, Object> getProperties() {
		Map<String, Object> pdescs = new LinkedHashMap<String, Object>();
		Set<?> keySet = this.propertysMap.keySet();
		for (Iterator<?> iterator = keySet.iterator(); iterator.hasNext();) {
			String property = (String) iterator.next();
			// These are the current first values, including any changes made by earlier cleaning,
			// such as upper-casing or a min replaced by max.
			pdescs.put(property, getPropDesc(property).getValue1());
		}
		return pdescs;
	}

	/**
	 * Set Many-TO-One Property by flatting it
	 * @param property Entity name
	 * @param join Attribute name
	 * @param operator
	 */
	public void setPropertyFromManyToOne(String property, String join, int operator) {
		log.debug("WhereClauseBuilder.setPropertyFromManyToOne : " + property + "/" + join);

		// Null and empty names are both reported as NullPointerException.
		if ((property == null) || (join == null)) {
			throw new NullPointerException("Property must not be null. ");
		}
		if (("".equals(property)) || ("".equals(join))) {
			throw new NullPointerException("Property must not be empty. ");
		}
		PropDesc pdesc = getPropDesc(property);

		// This also resets the operator to EQUAL, whatever was set on this property before.
		pdesc.setExcluded(false); //Force include of this property

		Object propertyValue = pdesc.getValue1();
		// With no related object, nothing is added, but the property stays re-included from the
		// step above.
		if (propertyValue == null) {
			return;
		}

		Object joinValue = null;
		PropertyDescriptor[] props = null;

		try {
			final BeanInfo info = Introspector.getBeanInfo(propertyValue.getClass());
			props = info.getPropertyDescriptors();
			if (props == null) {
				throw new NullPointerException("WhereClauseBuilder.setPropertyFromManyToOne : There is no property ! ");
			}
		} catch (Exception ex) {
			log.debug(ex);
		}

		boolean bFound = false;
		if (props == null) {
			return;
		}
		for (PropertyDescriptor prop : props) {
			if (!join.equals(prop.getName())) {
				continue;
			}
			bFound = true;
			Method meth = prop.getReadMethod();
			try {
				joinValue = meth.invoke(propertyValue);
			} catch (Exception e) {
				log.debug(e);
			}
			break;
		}
		// A join name that is not a bean property of the related object is reported as
		// NullPointerException.
		if (!bFound) {
			throw new NullPointerException("WhereClauseBuilder.setPropertyFromManyToOne : This property : " + join + " doesn't exist");
		}
		// A null join value adds no entry.
		if (joinValue != null) {
			String propName = property + "." + join;
			addProperty(propName, joinValue);
			PropDesc propDesc = getPropDesc(propName);
			// Setting the operator after addProperty overrides the EQUAL or LIKE it chose. The
			// joined flag makes cleanPropertysMap force LIKE when like is enabled.
			propDesc.setOperator(operator);
			propDesc.setJoined(true);
		}
		// This drops any stored clause, so the next getWhereClause rebuilds with the added
		// property.
		resetWhereClause();
	}

	/**
	 * The PropDesc class is dedicated to stock internally all the different descriptions needed
	 * to execute an HQL query :
	 * <ul>
	 * <li>property type</li>
	 * <li>min value</li>
	 * <li>max value</li>
	 * <li>boolean exclude</li>
	 * <li>boolean like</li>
	 * <li>boolean check zeroes</li>
	 * <li>boolean ignore case</li>
	 * <li>bind name</li>
	 * <li>operator to apply</li>
	 * <li>boolean external property</li>
	 * </ul>
	 */
	private class PropDesc implements Serializable {
		private static final long serialVersionUID = 1L;
		/** Property type **/
		Class<?> type = String.class;
		/** First value **/
		Object value1 = null;
		/** Second value **/
		Object value2 = null;
		/** is the property excluded from the query **/
		boolean isExcluded = false;
		/** Can be used with String properties to enable like behavior **/
		boolean isLikeEnabled = false;
		/** Zeroes values are not taken into account **/
		boolean isEmptyZeroesExcluded = true;
		/** Nulls are not taken into account **/
		boolean isNullExcluded = true;
		/** Ignore case for string properties **/
		boolean isIgnoreCase = false;
		/** HSQLTemplate binding variable names **/
		String bindName;
		/** Mathematical or SQL operator **/
		int operator = WhereClauseBuilder.EQUAL; //0 means equal
		/** Property defined outside the object POJO **/
		boolean external = false;
		/** The property is a joined property **/
		boolean joined;
		/** Maximal value is excluded (<) **/
		private boolean maxExcluded;

		public boolean isJoined() {
			return joined;
		}

		public void setJoined(boolean joined) {
			this.joined = joined;
		}

		/**
		 * @return external property assertion
		 */
		public boolean getExternal() {
			return false;
		}

		/**
		 * @param external - Sets the property as external
		 */
		public void setExternal(boolean external) {
			this.external = external;
		}

		/**
		 * @return the operator
		 */
		public int getOperator() {
			return operator;
		}

		/**
		 * Set the operator of the property (second, after exclusion assertion) 
		 * @param operator the operator to set
		 */
		public void setOperator(int operator) {
			this.operator = operator;
			// An EXCLUDED operator also marks the property excluded.
			if (operator == WhereClauseBuilder.EXCLUDED) {
				setExcluded(true); //An excluded property cannot participate 
			}
		}

		/**
		 * @return the type
		 */
		public Class<?> getType() {
			return type;
		}

		/**
		 * @param cls the type to set
		 */
		public void setType(Class<?> cls) {
			this.type = cls;
		}

		/**
		 * @return the value1
		 */
		public Object getValue1() {
			return value1;
		}

		/**
		 * @param value the value1 to set
		 */
		public void setValue1(Object value) {
			this.value1 = value;
		}

		/**
		 * @return the value2
		 */
		public Object getValue2() {
			return value2;
		}

		/**
		 * @param value the value2 to set
		 */
		public void setValue2(Object value) {
			this.value2 = value;
		}

		/**
		 * @return the isExcluded
		 */
		public boolean isExcluded() {
			return isExcluded;
		}

		/**
		 * @param isExcluded the isExcluded to set
		 */
		public void setExcluded(boolean isExcluded) {
			// Setting the flag also overwrites the operator: true forces EXCLUDED and false resets
			// it to EQUAL. Any operator chosen earlier is lost, so a custom operator must be set
			// after this call.
			this.isExcluded = isExcluded;
			if (isExcluded) {
				this.operator = WhereClauseBuilder.EXCLUDED;
			} else {
				this.operator = WhereClauseBuilder.EQUAL;
			}
		}

		/**
		 * @return the isLikeEnabled
		 */
		public boolean isLikeEnabled() {
			return isLikeEnabled;
		}

		/**
		 * @param isLikeEnabled the isLikeEnabled to set
		 */
		public void setLikeEnabled(boolean isLikeEnabled) {
			this.isLikeEnabled = isLikeEnabled;
		}

		/**
		 * @return the isEmptyZeroesExcluded
		 */
		public boolean isEmptyZeroesExcluded() {
			return isEmptyZeroesExcluded;
		}

		/**
		 * @param isEmptyZeroesExcluded the isEmptyZeroesExcluded to set
		 */
		public void setEmptyZeroesExcluded(boolean isEmptyZeroesExcluded) {
			this.isEmptyZeroesExcluded = isEmptyZeroesExcluded;
		}

		/**
		 * @return the isIgnoreCase
		 */
		public boolean isIgnoreCase() {
			// Ignore-case only takes effect for String and Date types, whatever the flag holds.
			return ((getType() == String.class) || (getType() == Date.class)) && (this.isIgnoreCase);
		}

		/**
		 * @param isIgnoreCase the isIgnoreCase to set
		 */
		public void setIgnoreCase(boolean isIgnoreCase) {
			this.isIgnoreCase = isIgnoreCase;
		}

		/**
		 * @return the bindName
		 */
		public String getBindName() {
			return bindName;
		}

		/**
		 * @param bindName the bindName to set
		 */
		public void setBindName(String bindName) {
			// Dots become underscores, so the bind name matches the parameter name that
			// getPreparedQuery derives from the key. For example, the key "customer.id" gets the
			// bind ":customer_id" and is bound as "customer_id".
			if (bindName.indexOf('.') != -1) {
				bindName = bindName.replace('.', '_');
			}
			this.bindName = bindName;
		}

		/**
		 * @return the isNullExcluded
		 */
		public boolean isNullExcluded() {
			return isNullExcluded;
		}

		/**
		 * @param isNullExcluded the isNullExcluded to set
		 */
		public void setNullExcluded(boolean isNullExcluded) {
			this.isNullExcluded = isNullExcluded;
		}

		public boolean isMaxExcluded() {
			return maxExcluded;
		}

		public void setMaxExcluded(boolean maxExcluded) {
			this.maxExcluded = maxExcluded;
		}
	}
	
	/**
	 * @return the attached data
	 */
	public Object getData() {
		return obj;
	}

	/**
	 * @param obj the data to attach
	 */
	public void setData(Object obj) {
		this.obj = obj;
	}
}
