/*
 * Case-insensitive membership checks over string collections; matchesAny calls matches once per
 * candidate and stops at the first hit.
 */
package com.zoho.security.amw.scanner.prefilter;

import java.util.Collection;

public class Util
{
	/**
	 * Case-insensitive membership; false when either argument is null.
	 */
	public static boolean matches(Collection<String> values, String value)
	{
		if (values == null || value == null)
		{
			return false;
		}
		for (String each : values)
		{
			if (value.equalsIgnoreCase(each))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any candidate equals a value ignoring case; an empty candidates collection gives
	 * false, and a null one throws NullPointerException in the loop.
	 */
	public static boolean matchesAny(Collection<String> values, Collection<String> candidates)
	{
		for (String candidate : candidates)
		{
			if (matches(values, candidate))
			{
				return true;
			}
		}
		return false;
	}
}
