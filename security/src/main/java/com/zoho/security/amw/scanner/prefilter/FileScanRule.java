/*
 * Holds one pre-scan rule: its name, mode, type and comma-split configuration values, built either
 * from a rule XML element or directly. The XML constructor accepts only known mode and type text
 * and only configuration names the type allows, and throws FileScanPolicyException otherwise. An
 * archive-metadata rule also creates two child rules that share its mode and configuration.
 */
package com.zoho.security.amw.scanner.prefilter;

import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyErrorCode;
import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.WAFCommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileScanRule
{
	private String name;
	private FileScanRuleType type;
	private RuleMode mode;
	/**
	 * Configuration name mapped to its trimmed, comma-split values.
	 */
	private Map<String, List<String>> configurations = new HashMap<>();
	private List<FileScanRule> childRules = new ArrayList<>();

	private static final Logger LOGGER = Logger.getLogger(FileScanRule.class.getName());

	public enum RuleMode
	{
		ENFORCEMENT, LEARNING;

		/**
		 * Matches case-insensitively after StringUtil.toLowerCase; any other text is logged and
		 * throws INVALID_RULE_CONFIGURATION.
		 */
		public static RuleMode propertyToEnum(String mode)
		{
			switch (StringUtil.toLowerCase(mode))
			{
				case "enforcement":
					return ENFORCEMENT;
				case "learning":
					return LEARNING;
				default:
					LOGGER.log(Level.SEVERE, "Invalid rule mode \"" + mode + "\"");
					throw new FileScanPolicyException(FileScanPolicyErrorCode.INVALID_RULE_CONFIGURATION);
			}
		}

		public boolean isEnforcement()
		{
			return this == ENFORCEMENT;
		}
	}
	FileScanRule(Element element)
	{
		this.name = element.getAttribute("name");
		this.mode = RuleMode.propertyToEnum(element.getAttribute("mode"));
		// The type must be set before the configuration loop, because each configuration name is
		// checked against it.
		this.type = FileScanRuleType.fromString(element.getAttribute("type"));

		NodeList configurationList = element.getElementsByTagName("configuration");
		for (int i = 0; i < configurationList.getLength(); i++)
		{
			Node configuration = configurationList.item(i);
			if (configuration.getNodeType() == Node.ELEMENT_NODE)
			{
				Element configurationElement = (Element) configuration;
				String configurationName = configurationElement.getAttribute("name");
				String configurationValue = configurationElement.getAttribute("value");

				if (!type.isValidConfig(configurationName))
				{
					LOGGER.log(Level.SEVERE, "Invalid configuration '" + configurationName + "' for rule type "+ type);
					throw new FileScanPolicyException(FileScanPolicyErrorCode.INVALID_RULE_CONFIGURATION);
				}
				// A repeated configuration name replaces the values stored for the earlier one.
				this.configurations.put(configurationName, parseValues(configurationValue));
	}
		}

		if (type == FileScanRuleType.MALICIOUS_ARCHIVEMETA_PROTECTION)
		{
			createArchiveRules();
		}
	}

	/**
	 * Performs no key validation; a null map leaves the empty default, otherwise the entries are
	 * copied into a new map that holds the same value lists.
	 */
	public FileScanRule(String name, RuleMode mode, FileScanRuleType type, Map<String, List<String>> configurations)
	{
		this.name = name;
		this.mode = mode;
		this.type = type;
		if (configurations != null)
		{
			this.configurations = new HashMap<>(configurations);
		}
	}

	/**
	 * For a rule named "arc", this creates "ZIP_RansomwareRule_arc" and
	 * "ZIP_MaliciousExtensionRule_arc". Each child gets every key of the parent's configuration,
	 * because the direct constructor does not filter keys by type.
	 */
	private void createArchiveRules()
	{
		FileScanRule ransomnotesRule = new FileScanRule("ZIP_RansomwareRule_" + getName(), getMode(), FileScanRuleType.RANSOMWARE_PROTECTION,  getConfigurations());
		FileScanRule extensionRule = new FileScanRule("ZIP_MaliciousExtensionRule_" + getName(), getMode(), FileScanRuleType.MALICIOUS_EXTENSION_PROTECTION, getConfigurations());

		childRules.add(ransomnotesRule);
		childRules.add(extensionRule);
	}
	public String getName()
	{
		return name;
	}

	public FileScanRuleType getType()
	{
		return type;
	}

	public RuleMode getMode()
	{
		return mode;
	}

	public Map<String, List<String>> getConfigurations()
	{
		return configurations;
	}

	/**
	 * Only the first value counts, compared case-insensitively: "true,false" is enabled, while a
	 * missing or empty list is not.
	 */
	public boolean isConfigurationEnabled(String key)
	{
		List<String> values = configurations.get(key);
		return values != null && !values.isEmpty() && "true".equalsIgnoreCase(values.get(0));
	}

	public List<String> getConfigurationValues(String key)
	{
		return configurations.get(key);
	}

	private List<String> parseValues(String value)
	{
		// Each comma-separated part is trimmed and kept only if WAFCommonUtil.isValid accepts it;
		// if the whole value is rejected, an empty list is returned.
		List<String> result = new ArrayList<>();

		if (WAFCommonUtil.isValid(value))
		{
			for (String part : value.split(","))
			{
				part = part.trim();
				if (WAFCommonUtil.isValid(part))
				{
					result.add(part);
				}
			}
		}

		return result;
	}

	public List<FileScanRule> getChildRules()
	{
		return childRules;
	}
}
