/*
 * Parses a policy JSON object once into lookup structures for the prefilter's analyzers.
 * Ransom-note extensions and names go into case-insensitive sorted sets, so lookups ignore case
 * and entries differing only in case collapse into one. Denied MIME types and extensions become
 * maps from category name to the list as written. The constructor throws the JSON library's
 * exception when any of the four keys is missing or has the wrong type.
 */
package com.zoho.security.amw.scanner.prefilter.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The indicators of file-scan-policy-config.json: ransom-note extensions and file names, and the
 * denied MIME types and extensions by category.
 */
public class FileScanPolicyConfig
{
	/**
	 * CASE_INSENSITIVE_ORDER makes contains ignore case: a set holding "README.txt" also answers
	 * true for "readme.TXT".
	 */
	private final Set<String> ransomnotesExtensions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Set<String> ransomnotesNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, List<String>> deniedMimeTypes;
	private final Map<String, List<String>> deniedExtensions;

	public FileScanPolicyConfig(JSONObject config)
	{
		JSONObject ransomnotes = config.getJSONObject("ransomnotes");
		ransomnotesExtensions.addAll(toList(ransomnotes.getJSONArray("extensions")));
		ransomnotesNames.addAll(toList(ransomnotes.getJSONArray("names")));
		deniedMimeTypes = byCategory(config.getJSONObject("denied_mimetypes"));
		deniedExtensions = byCategory(config.getJSONObject("denied_extensions"));
	}

	/**
	 * One map entry per key of the JSON object; each value must be a JSON array of strings, or the
	 * read throws.
	 */
	private static Map<String, List<String>> byCategory(JSONObject categories)
	{
		Map<String, List<String>> map = new HashMap<>();
		for (String category : categories.keySet())
		{
			map.put(category, toList(categories.getJSONArray(category)));
		}
		return map;
	}

	private static List<String> toList(JSONArray array)
	{
		List<String> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
		{
			list.add(array.getString(i));
		}
		return list;
	}

	public Set<String> getRansomnotesExtensions()
	{
		return ransomnotesExtensions;
	}

	public Set<String> getRansomnotesNames()
	{
		return ransomnotesNames;
	}

	/**
	 * Null for an unknown category.
	 */
	public List<String> getDeniedMimeType(String category)
	{
		return deniedMimeTypes.get(category);
	}

	/**
	 * Null for an unknown category, like getDeniedMimeType.
	 */
	public List<String> getDeniedExtensions(String category)
	{
		return deniedExtensions.get(category);
	}

	/**
	 * Flattens every category into a new list; a value listed under two categories appears twice,
	 * and the order follows HashMap iteration rather than the configuration file.
	 */
	public List<String> getAllDeniedExtensions()
	{
		List<String> all = new ArrayList<>();
		deniedExtensions.values().forEach(all::addAll);
		return all;
	}
}
