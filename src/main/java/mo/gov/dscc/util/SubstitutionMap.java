package mo.gov.dscc.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves "${key}" placeholders in string values, recursively, looking keys up with MapUtil and
 * the path separator.
 */
public class SubstitutionMap
{
	/**
	 * Null base values give a null map rather than an empty one.
	 */
	public static SubstitutionMap substitutionMapWithBaseValues(Map<String,Object> baseValues)
	{
		SubstitutionMap ret;
		if (baseValues == null)
		{
			ret = null;
		}
		else
		{
			ret = new SubstitutionMap();
			ret.baseValues = baseValues;
		}
		return ret;
	}
	
	public static SubstitutionMap substitutionMapWithBaseValues(Map<String,Object> baseValues, String pathSeparator)
	{
		SubstitutionMap ret;
		if (baseValues == null)
		{
			ret = null;
		}
		else
		{
			ret = new SubstitutionMap();
			ret.baseValues = baseValues;
			ret.separator = pathSeparator;
		}
		return ret;
	}
	
	Map<String,Object> baseValues;
	/**
	 * Holds only expanded values computed without params. They are kept for the life of this
	 * object.
	 */
	Map<String,String> cachedValues;
	
	String separator = "/";

	private SubstitutionMap()
	{
	}

	public Object getBaseObject(String key)
	{
		return MapUtil.getObject(baseValues, key, separator);
	}
	
	public String getString(String key)
	{
		return getString(key, null);
	}
	
	public String getString(String key, Map<String,Object> params)
	{
		// A fresh set per call, so cycle detection covers only this lookup.
		HashSet<String> visitedKeys = new HashSet<String>();
		Error err = new Error();
		String ret = getString(key, params, visitedKeys, err);
		if (err.keyStack != null)
		{
			// If there was an error, the stack contains the chain of keys that led to the recursion
			Collections.reverse(err.keyStack);
			Log.i("UTIL", "!!! Substitution failed: recursive definition detected while evaluating " + TextUtils.join("/", err.keyStack));
		}
		return ret;
	}

	private String getString(String key, Map<String,Object> params, Set<String> visitedKeys, Error error)
	{
		String ret = null;
		if (TextUtils.isEmpty(key))
		{
			// ret stays null
		}
		else
		{
			// Only param-free lookups may use the cache, since params can change the result.
			if (params == null && cachedValues != null)
			{
				ret = cachedValues.get(key);
				if (ret != null)
				{
					// If there are no additional params AND the value was in the cache (which only
					// happens if there were no params when the value was cached), return the value
					// immediately.
					return ret;
				}
			}
			
			// Params take precedence over base values for the same key.
			ret = MapUtil.getString(params, key, separator);
			if (ret == null)
			{
				ret = MapUtil.getString(baseValues, key, separator);
			}
			
			// A key already in the current expansion chain means a cycle. For a→${b}, b→${a}, the
			// stack becomes a/b/a and the result is null.
			if (ret != null && ret.indexOf("${") >= 0)
			{
				// Recursively process any substitutions within the substitution.
				// Only values containing "${" need to be processed.
				
				if (visitedKeys.contains(key))
				{
					if (error != null)
					{
						error.keyStack = new ArrayList<String>();
						error.keyStack.add(key);
					}
					ret = null;
				}
				else
				{
					boolean success = true;
					visitedKeys.add(key);
					StringBuilder buf = new StringBuilder();
					
					int lastPosition = 0;
					// Placeholders cannot nest, and "${}" does not match, so it stays as literal
					// text.
					Pattern ptn = Pattern.compile("\\$\\{([^\\}]+)\\}");
					Matcher matcher = ptn.matcher(ret);
					while (matcher.find())
					{
						int outerStart = matcher.start();
						int outerEnd = matcher.end();
						
						buf.append(ret.substring(lastPosition, outerStart));
						
						Error err = new Error();
						String subKey = matcher.group(1);
						
						String sub = getString(subKey, params, visitedKeys, err);
						
						if (err.keyStack != null)
						{
							// Had an error
							err.keyStack.add(key);
							if (error != null)
							{
								error.keyStack = err.keyStack;
							}
							success = false;
							break;
						}
						
						// An unresolved placeholder is replaced with nothing.
						if (sub != null)
						{
							buf.append(sub);
						}
						
						lastPosition = outerEnd;
					}
					
					if (success == false)
					{
						// If success is false, there was an error and ret should be null
						// -- the error parameter having been set was what signalled the
						//    error, not ret being null
						return null;
					}
					
					// Removing the key after expansion lets the same key appear again in sibling
					// placeholders, e.g. "${x}${x}".
					visitedKeys.remove(key);
					
					if (lastPosition < ret.length())
					{
						buf.append(ret.substring(lastPosition));
					}
					
					ret = buf.toString();
					
					// Only expanded values are cached; plain values are read from the maps every
					// time.
					if (params == null)
					{
						// If there were no params, we can cache this value
						if (cachedValues == null) cachedValues = new HashMap<String,String>();
						cachedValues.put(key, ret);
					}
				}
			}
		}
		return ret;
	}

	public String toString()
	{
		return baseValues == null ? super.toString() : "Base values: " + baseValues.toString();
	}

	private static class Error
	{
		ArrayList<String> keyStack;
	}
}
