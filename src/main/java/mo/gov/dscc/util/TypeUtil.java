package mo.gov.dscc.util;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An utility class for the conversion of various types of values.
 *
 */
public class TypeUtil {
	/**
	 * Removes spaces and commas from the string.
	 * @param number the number string (in English)
	 * @return A number string in English without any spaces or commas.
	 */
	static String cleanNumber(final String number) {
		// Commas are dropped as grouping marks, so "1, 234 567" becomes "1234567" and "1,5"
		// becomes "15", not 1.5. A null number throws.
		return number.replaceAll("[\\s,]+", "");
	}//cleanNumber
	
	/**
	 * Converts a List of one type to a List of another, super-type.
	 * @param input The input list.
	 * @param cls The class type to convert to.
	 * @return The list converted to the destination type.
	 */
	@SuppressWarnings({"unchecked","unused", "MismatchedReadAndWriteOfArray","NP_LOAD_OF_KNOWN_NULL_VALUE"})
	public static <S, T extends S> List<S> convertListType(final List<T> input,
			final Class<S> cls) {
		final ArrayList<S> ret;
		// Null in gives null out. Otherwise the result is a new list holding the same element
		// references.
		if (input == null) {
			ret = null;
		} else {
			ret = new ArrayList<S>();
			for (final T t : input) {
				ret.add(t);
			}//for
		}//if else
		return ret;
	}//convertListType

	public static boolean toBoolean(final Object x, boolean defaultValue) {
		if (x != null) {
			if (x instanceof Integer) {
				defaultValue = ((Integer)x).intValue() != 0;
			} else if(x instanceof Long) {
				defaultValue = ((Long)x).longValue() != 0;
			} else if(x instanceof Float) {
				// NaN compares unequal to 0, so a NaN Float or Double reads as true.
				defaultValue = ((Float)x).floatValue() != 0;
			} else if(x instanceof Double) {
				defaultValue = ((Double)x).doubleValue() != 0;
			} else if (x instanceof Boolean) {
				defaultValue = (Boolean)x;
			} else {
				final String str = x.toString().trim();
				// Any other object is judged by its first trimmed character. "yes" and "True" give
				// true, while "no" and an empty string give false rather than the default.
				defaultValue = str.startsWith("t") || str.startsWith("T") ||
					str.startsWith("Y") || str.startsWith("y") || str.startsWith("1");
			}//if else
		}//if
		return defaultValue;
	}//toBoolean
	
	public static double toDouble(final Object x, double defaultValue) {
		if (x != null) {
			if (x instanceof Integer) {
				defaultValue = ((Integer)x).intValue();
			} else if(x instanceof Long) {
				defaultValue = ((Long)x).longValue();
			} else if(x instanceof Double) {
				defaultValue = ((Double)x).doubleValue();
			} else if(x instanceof Float) {
				defaultValue = ((Float)x).floatValue();
	        } else if(x instanceof BigDecimal) {
	          final BigDecimal bd = (BigDecimal)x;
	          defaultValue = bd.doubleValue();
			} else {
				final String str = x.toString();
				if (str.length() != 0) {
					try {
						defaultValue = Double.parseDouble(cleanNumber(str));
					} catch (final Exception e) {
					}//try catch
				}//if
			}//if else
		}//if
		return defaultValue;
	}//toDouble
	
	public static File toFile(final String path) {
	    return path == null ? null : new File(path);
	}//toFile

	public static int toInt(final Object x, int defaultValue) {
		if (x != null) {
			if (x instanceof Integer) {
				defaultValue = ((Integer)x).intValue();
			} else if (x instanceof Long) {
				// This cast keeps only the low 32 bits, so 4294967297L gives 1. The Double and
				// Float casts below saturate instead: 3e10 gives Integer.MAX_VALUE and NaN gives
				// 0.
				defaultValue = (int)((Long)x).longValue();
			} else if (x instanceof Double) {
				defaultValue = (int)((Double)x).doubleValue();
			} else if (x instanceof Float) {
				defaultValue = (int)((Float)x).floatValue();
	        } else if(x instanceof BigDecimal) {
	          final BigDecimal bd = (BigDecimal)x;
	          defaultValue = bd.intValue();
			} else {
				final String str = x.toString();
				if (str.length() != 0) {
					try {
						// A decimal string such as "12.5" fails to parse and leaves the default,
						// whereas a Double argument is truncated to 12.
						defaultValue = Integer.parseInt(cleanNumber(str));
					} catch (final Exception e) {
					}//try catch
				}//if
			}//if else
		}//if
		return defaultValue;
	}//toInt
	
	public static long toLong(final Object x, long defaultValue) {
		if (x != null) {
			if (x instanceof Integer) {
				defaultValue = ((Integer)x).longValue();
			} else if(x instanceof Long) {
				defaultValue = ((Long)x).longValue();
			} else if (x instanceof Double) {
				defaultValue = (long)((Double)x).doubleValue();
			} else if (x instanceof Float) {
				defaultValue = (long)((Float)x).floatValue();
	        } else if(x instanceof BigDecimal) {
	          final BigDecimal bd = (BigDecimal)x;
	          defaultValue = bd.longValue();
			} else {
				final String str = x.toString();
				if (str.length() != 0) {
					try {
						defaultValue = Long.parseLong(cleanNumber(str));
					} catch (final Exception e) {
					}//try catch
				}//if
			}//if else
		}//if
		return defaultValue;
	}//toLong
	
	public static String toString(final double x) {
		String text = Double.valueOf(x).toString();
		// Exponent forms such as "1.0E10", and strings without a point such as "NaN", come back
		// unchanged. Otherwise trailing zeros and a bare point are stripped, so 2.50 gives "2.5"
		// and 3.0 gives "3".
		if (text.indexOf('.') <= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
			return text;
		}//if
		while (text.endsWith("0")) {
			text = text.substring(0, text.length() - 1);
		}//while
		if (text.endsWith(".")) {
			text = text.substring(0, text.length() - 1);
		}//if
		return text;
	}//toString
	
	public static Uri toUri(final String uri) {
		final Uri result;
		if (uri == null) {
			result = null;
		} else {
			Uri parsed;
			// Any exception ends in a logged warning and null, so a null result can mean either a
			// failed parse or a null argument.
			try {
				parsed = Uri.parse(uri);
			} catch (final Exception e) {
				Log.w("DSCC", "!!! Invalid URI: " + uri);
				e.printStackTrace();
				parsed = null;
			}//try catch
			result = parsed;
		}//if
		return result;
	}//toUri
	
	public static URI toURI(final String uri) {
		final URI result;
		if (uri == null) {
			result = null;
		} else {
			URI parsed;
			try {
				parsed = URI.create(uri);
			} catch (final Exception e) {
				Log.w("DSCC", "!!! Invalid URI: " + uri);
				e.printStackTrace();
				parsed = null;
			}//try catch
			result = parsed;
		}//if
		return result;
	}//toURI
	
	public static URL toUrl(final String url) {
		URL result = null;
		if (url != null) {
			try {
				result = new URL(url);
			} catch (final MalformedURLException e) {
				Log.w("DSCC", "!!! Invalid URL: " + url);
				e.printStackTrace();
			}//try catch
		}//if
		return result;
	}//toUrl
	
	public static Integer[] toWrappers(final int[] values) {
		final Integer[] ret;
		if (values == null) {
			ret = null;
		} else{
			ret = new Integer[values.length];
			for (int i = 0; i < values.length; i++) {
				ret[i] = values[i];
			}//for
		}//if else
		return ret;
	}//toWrappers

}//TypeUtil
