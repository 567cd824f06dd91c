package mo.gov.dscc.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import mo.gov.dscc.model.GGString;

public class StringUtil {
	
	static Pattern stripAccentsPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	
	/**
	 * Null sorts before any non-null value; two nulls, or the same object, compare equal.
	 */
	public static int compare(GGString str1, GGString str2, boolean ignoreCase, boolean ignoreAccents) {
		int ret;
		if (str1 == str2)
		{
			ret = 0;
		}
		else if (str1 == null)
		{
			ret = -1;
		}
		else if (str2 == null)
		{
			ret = 1;
		}
		else
		{
			ret = compare(str1.getValue(), str2.getValue(), ignoreCase, ignoreAccents);
		}
		return ret;
	}
	
	public static int compare(String str1, String str2, boolean ignoreCase, boolean ignoreAccents) {
		int ret;
		if (str1 == str2)
		{
			ret = 0;
		}
		else if (str1 == null)
		{
			ret = -1;
		}
		else if (str2 == null)
		{
			ret = 1;
		}
		else
		{
			// Accents are stripped before lower-casing, so "É" and "e" compare equal when both
			// flags are set.
			if (ignoreAccents) {
				str1 = stripAccents(str1);
				str2 = stripAccents(str2);
			}
			if (ignoreCase) {
				// A fixed locale keeps case folding from changing with the device language, e.g.
				// Turkish dotted and dotless i.
				str1 = str1.toLowerCase(Locale.US);
				str2 = str2.toLowerCase(Locale.US);
			}
			ret = str1.compareTo(str2);
		}
		return ret;
	}
	
	public static boolean contains(String haystack, String needle, boolean ignoreCase, boolean ignoreAccents) {
		// A null haystack never contains anything; otherwise a null or empty needle always
		// matches.
		boolean ret = false;
		if (haystack == null) {
			// ret stays false
		}
		else if (needle == null || needle.isEmpty()) {
			ret = true;
		}
		else {
			if (ignoreAccents) {
				haystack = stripAccents(haystack);
				needle = stripAccents(needle);
			}
			if (ignoreCase) {
				haystack = haystack.toLowerCase(Locale.US);
				needle = needle.toLowerCase(Locale.US);
			}
			ret = haystack.contains(needle);
		}
		return ret;
	}
	
	public static boolean equals(String str1, String str2, boolean ignoreCase, boolean ignoreAccents) {
		boolean ret;
		if (str1 == str2) {
			ret = true;
		}
		else if (str1 == null || str2 == null) {
			ret = false;
		}
		else
		{
			if (ignoreAccents) {
				str1 = stripAccents(str1);
				str2 = stripAccents(str2);
			}
			if (ignoreCase) {
				str1 = str1.toLowerCase(Locale.US);
				str2 = str2.toLowerCase(Locale.US);
			}
			ret = str1.equals(str2);
		}
		return ret;
	}

	public static String formatDouble(double value, String format) {
		DecimalFormat formatter = new DecimalFormat(format);
		return formatter.format(value);
	}

	/**
	 * Convert a byte count (from File.length() into a nice string.
	 * 
	 * @param size
	 *            Number of bytes
	 */
	public static String formatSize(long size) {
		final boolean si = false;
		int unit = si ? 1000 : 1024;
		String ret;
		if (size < unit) {
			ret = size + " B";
		}
		else {
			// exp picks the unit letter, e.g. 1536 gives exp 1 and "1.5 KB". Values below 1024
			// stay in bytes.
			int exp = (int)(Math.log(size) / Math.log(unit));
			String pre = ("KMGTPE".charAt(exp-1)) + "";
			// Uses the default locale, so the decimal separator can vary.
			ret = String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
		}
		return ret;
	}

	public static boolean isBlank(String txt) {
		return txt == null || txt.length() == 0 || txt.trim().length() == 0;
	}
	
	/**
	 * Forms a new string which repeats the {@code element} {@code n} times.
	 * You can optionally specify a {@code separator} that is appended between
	 * each element.
	 * 
	 * @param element The element to repeat in the string.
	 * @param n How many times to repeat the element.
	 * @param separator An optional separator that can be appended between elements. Can be null.
	 * @return The repeated string, or null if {@code element} is null.
	 */
	public static String repeat(String element, int n, String separator) {
		// A negative n gives "" because the loop never runs.
		String ret = null;
		if (element == null) {
			// ret stays null
		}
		else if (n == 0) {
			ret = "";
		}
		else {
			StringBuilder buf = new StringBuilder();
			for (int i=0; i<n; i++) {
				if (i == 0) {
					buf.append(element);
				}
				else {
					if (separator != null) buf.append(separator);
					buf.append(element);
				}
			}
			ret = buf.toString();
		}
		return ret;
	}

	public static String[] splitBySeparator(String str, String separator) {
        String [] retstr;
        if (str == null)
        {
        	retstr = null;
        }
        else if (str.length() == 0)
        {
	        retstr = new String[] {""};
        }
        else
        {
	        int idx = 0;	// Position for the next indexOf() operation
	        int nextSeparator = 0;
	        final int separatorlen = separator.length();
	        final int len = str.length();
	        ArrayList<String> list = new ArrayList<String>();
	        
	        // A separator at the very end adds no trailing empty piece: "a,b," gives [a, b], while
	        // ",a" gives ["", a].
	        while (nextSeparator >= 0 && idx < len) {
	        	nextSeparator = str.indexOf(separator, idx);
	        	if (nextSeparator < 0) {
	        		list.add(str.substring(idx));
	        	}
	        	else
	        	{
	        		list.add(str.substring(idx,nextSeparator));
	        		idx = nextSeparator + separatorlen;
	        	}
	        }
	        
	        retstr = list.toArray(new String[list.size()]);
        }
        return retstr;
    }

	/**
	 * Strips all of the characters from the text such as accents replacing them with their base
	 * characters.  For example é will be replaced with e.
	 * @param text The text to strip, may be null.
	 * @return The stripped text, or null if {@code text} is null.
	 */
    public static String stripAccents(CharSequence text) {
    	String ret;
    	if (text == null) {
    		ret = null;
    	}
    	else if (text.length() == 0) {
    		ret = "";
    	}
    	else {
	        // NFD splits a letter like é into e plus a combining mark, which the pattern then
	        // removes.
	        String result = Normalizer.normalize(text, Normalizer.Form.NFD);
	        ret = stripAccentsPattern.matcher(result).replaceAll("");
    	}
    	return ret;
    }

	public static String subStringToOccurrenceOfString(String fullString, String whichString) {
		// Returns null when the string is not found, and "" when it is found at position 0.
		String ret = null;
		if (fullString != null && whichString != null && whichString.length() != 0) {
			int pos = fullString.indexOf(whichString);
			if (pos >= 0) {
				ret = fullString.substring(0, pos);
			}
		}
		return ret;
	}

	public static String trim(String txt) {
		String ret;
		if (txt == null) {
			ret = null;
		}
		else {
			ret = txt.trim();
		}
		return ret;
	}
	
	public static String trimLeft(String txt, String toTrim) {
		String ret;
		if (txt == null || toTrim == null || toTrim.length() == 0) {
			ret = txt;
		}
		else {
			// Removes repeated prefixes, e.g. "aaab" with "a" gives "b".
			while (txt.indexOf(toTrim) == 0) {
				txt = txt.substring(toTrim.length());
			}
			ret = txt;
		}
		return ret;
	}

	public static String urlEncode(String string) {
		if (string != null) {
			try {
				// URLEncoder uses form encoding, so spaces become "+". On failure the input comes
				// back unencoded.
				string = URLEncoder.encode(string, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				Log.e("DSCC", "Failed to URL encode string '" + string + "'", e);
			}
		}
		return string;
	}

}
