package com.ixdetia.lightningbug.common;

/**
 * All comparisons go through Float.compare, unlike the primitive operators. So NaN equals NaN and
 * ranks above positive infinity, and -0.0f ranks below 0.0f.
 */
public class FloatUtil {

	/**
	 * Compares Float value 'first' to Float value 'second' for equality.
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static boolean areEqual(float first, float second) {
		return Float.compare(first, second) == 0;
	}
	
	/**
	 * Compares Float value 'first' to Float value 'second' for non-equality. (first != second)
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static boolean areNotEqual(float first, float second) {
		return Float.compare(first, second) != 0;
	}
	
	/**
	 * Compares Float value 'first' to Float value 'second' for greater-than-or-equality. (first >= second)
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static boolean isGreaterThanOrEqual(float first, float second) {
		return Float.compare(first, second) >= 0;
	}

	/**
	 * Compares Float value 'first' to Float value 'second' for less-than-or-equality. (first <= second)
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static boolean isLessThanOrEqual(float first, float second) {
		return Float.compare(first, second) <= 0;
	}
	
	/**
	 * Compares Float value 'first' to Float value 'second' for greater-than. (first > second)
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static boolean isGreaterThan(float first, float second) {
		return Float.compare(first, second) > 0;
	}
	
	/**
	 * Compares Float value 'first' to Float value 'second' for less-than. (first < second)
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static boolean isLessThan(float first, float second) {
		return Float.compare(first, second) < 0;
	}
	
	/**
	 * Returns true if 'value' is between or equal to 'minvalue' and 'maxvalue'. In other words: 'minvalue' <= 'value' <= 'maxvalue'.
	 * 
	 * @param value
	 * @param minvalue
	 * @param maxvalue
	 * @return
	 */
	public static boolean isBetweenInc(float value, float minvalue, float maxvalue) {
		return isGreaterThanOrEqual(value, minvalue) && isLessThanOrEqual(value, maxvalue);
	}
	
	/**
	 * Returns true if 'value' is strictly between 'minvalue' and 'maxvalue'. In other words: 'minvalue' < 'value' < 'maxvalue'.
	 * 
	 * @param value
	 * @param minvalue
	 * @param maxvalue
	 * @return
	 */
	public static boolean isBetweenEx(float value, float minvalue, float maxvalue) {
		// Both bounds are exclusive, so isBetweenEx(1f, 1f, 2f) is false while isBetweenInc(1f,
		// 1f, 2f) is true.
		return isGreaterThan(value, minvalue) && isLessThan(value, maxvalue);
	}
	
	/**
	 * Returns true if 'value' is zero.
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isZero(float value) {
		// The literal 0 becomes 0.0f, and Float.compare separates signed zeros, so isZero(-0.0f)
		// returns false.
		return Float.compare(value, 0) == 0;
	}
	
	/**
	 * Returns true if 'value' represents a NaN. 
	 * @param value
	 * @return
	 */
	public static boolean isNaN(float value) {
		// Float.compare treats every NaN as equal, so this is true for any NaN. The expression
		// value == Float.NaN would always be false.
		return Float.compare(value, Float.NaN) == 0;
	}
	
	/**
	 * Returns true if 'value' is either -infinity or +infinity. 
	 * @param value
	 * @return
	 */
	public static boolean isInfinite(float value) {
		return Float.compare(value, Float.NEGATIVE_INFINITY) == 0 || 
				Float.compare(value, Float.POSITIVE_INFINITY) == 0;
	}
	
	private FloatUtil() {
		
	}
	
}
