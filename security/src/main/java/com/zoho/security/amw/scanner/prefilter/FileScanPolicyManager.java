/*
 * Loads named file pre-scan rules and policies from XML, then runs a policy's rules against a
 * file's metadata. The constructors first read an optional JSON indicator config and an optional
 * default policy XML through the context class loader. The list constructor then parses each given
 * XML file into the same two maps, where rule and policy names must be unique across every source,
 * and afterwards checks that policies reference only defined rules. Scanning looks up a policy's
 * rule names in order and builds a MetaAnalyzer for each with the shared config. It collects the
 * non-null results and stops at the first non-benign result from an enforcement rule.
 */
package com.zoho.security.amw.scanner.prefilter;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.amw.FileInput;
import com.zoho.security.amw.scanner.prefilter.analyzer.MetaAnalyzer;
import com.zoho.security.amw.scanner.prefilter.analyzer.ScanAnalyzer;
import com.zoho.security.amw.scanner.prefilter.config.FileScanPolicyConfig;
import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyErrorCode;
import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileScanPolicyManager
{
    /**
     * Rules from every loaded document, keyed by name; stays null until the first rule is added,
     * which validatePolicy treats as no rules configured.
     */
    private Map<String, FileScanRule> ruleMap = null;
    /**
     * Policy name to its rule names in attribute order, which is also the order scanFile runs
     * them; null until the first policy is added.
     */
    private Map<String, List<String>> fileScanPolicyMap = null;
    /**
     * Parsed from the JSON resource and handed unchanged to every analyzer; stays null when that
     * resource is not on the class path.
     */
    FileScanPolicyConfig fileScanPolicyConfig;

    private static final String FILE_SCAN_INDICATORS_FILENAME = "file-scan-policy-config.json";
    private static final String DEFAULT_FILE_SCAN_POLICY_FILENAME = "default-file-scan-policy.xml";
    public static final String DEFAULT_FILE_SCAN_POLICY_NAME = "zsec_default_file_scan_policy";

    /**
     * Set only after both resources have been read, so a second call on the same instance returns
     * early instead of re-adding rules that would then fail as duplicates.
     */
    private boolean defaultPolicyLoaded = false;

    private static final Logger LOGGER = Logger.getLogger(FileScanPolicyManager.class.getName());

    public FileScanPolicyManager() throws Exception
    {
        // No validation runs here, so an instance built with neither resource keeps null maps and
        // its scans return empty lists.
        loadDefaultFileScanPolicyAndIndicators();
    }


       /**
        * Files are parsed in list order after the defaults, and reusing a default or earlier name
        * throws DUPLICATE_RULE or DUPLICATE_POLICY. Validation runs once after every file is
        * loaded, so a policy may reference a rule defined in a later file.
        */
       public FileScanPolicyManager(List<File> policyFiles) throws Exception
       {
        this();
           for (File file : policyFiles)
           {
               Document document = SecurityUtil.getDocumentBuilder().parse(file);
               initPreFilters(document);
           }
        validatePolicy();
       }

    private void initPreFilters(Document document) throws Exception
       {
        Element root = document.getDocumentElement();

        // Rules are read before policies within a document, but references between them are
        // checked only by validatePolicy.
        initRules(root);
        initFileScanPolicy(root);
	}

    // Initialize pre filter rules
    private void initRules(Element root)
    {
        // getElementsByTagName matches descendants at any depth, not just direct children of the
        // root.
        NodeList nodeList = root.getElementsByTagName("file-scan-rules");
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element) node;
                NodeList ruleNodeList = element.getElementsByTagName("rule");
                for (int j = 0; j < ruleNodeList.getLength(); j++)
                {
                    Node ruleNode = ruleNodeList.item(j);
                    if (ruleNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element ruleElement = (Element) ruleNode;
                        // The FileScanRule constructor throws FileScanPolicyException for an
                        // unknown mode, an unknown type or a configuration name the type does not
                        // allow.
                        FileScanRule fileScanRule = new FileScanRule(ruleElement);
                        addRule(fileScanRule);
                }
            }
        }
    }
    }

    // Initialize file scan policy
    private void initFileScanPolicy(Element root)
    {
        NodeList nodeList = root.getElementsByTagName("file-scan-policy");
        for (int i = 0; i < nodeList.getLength(); i++)
        {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element) node;
                String policyName = element.getAttribute("name");
                String ruleNames = element.getAttribute("file-scan-rule-names");
                // The comma-separated attribute becomes the policy's ordered rule list; blank
                // entries are reported later by validatePolicy.
                List<String> ruleNameList = SecurityUtil.getStringAsList(ruleNames, ",");
                addFileScanPolicy(policyName, ruleNameList);
            }
        }
    }


    // Validate the rules referenced in file scan policy against the configured rules
    private void validatePolicy() throws Exception
    {
        // A null map here means that no loaded document defined any rule or any policy.
        if (this.fileScanPolicyMap == null || this.ruleMap == null)
        {
            LOGGER.log(Level.SEVERE, "The file scan enabled, but policy/rule not configured");
            throw new FileScanPolicyException(FileScanPolicyErrorCode.POLICY_NOT_CONFIGURED);
        }
        // Check and validate the configured policy
        for (Map.Entry<String, List<String>> entry : this.fileScanPolicyMap.entrySet())
    {
            String policyName = entry.getKey();
            List<String> ruleNames = entry.getValue();
            // A policy with no rule names is only logged, not rejected; scanning it yields an
            // empty list.
            if (ruleNames != null && !ruleNames.isEmpty())
        {
                for (String ruleName : ruleNames)
        {
                    if (ruleName != null && !ruleName.trim().isEmpty())
            {
                        // Lookup is by exact key, so a referenced name must match a rule's name
                        // attribute character for character.
                        if (!this.ruleMap.containsKey(ruleName))
                        {
                            LOGGER.log(Level.SEVERE, "Invalid rule name {0} referenced in file-scan-policy {1}", new Object[]{ruleName, policyName});
                            throw new FileScanPolicyException(FileScanPolicyErrorCode.RULE_NOT_CONFIGURED);
                } }
                    else
            {
                        LOGGER.log(Level.SEVERE, "No rule names defined in policy: {0}", new Object[]{policyName});
                    }
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, "No rules defined for file-scan-policy: {0}", new Object[]{policyName});
                }
            }
        }

    // Load default policy
    private void loadDefaultFileScanPolicyAndIndicators() throws Exception
    {
        if (defaultPolicyLoaded)
        {
            return;
            }
        // Both resources are looked up through the current thread's context class loader.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try (InputStream inputStream = classLoader.getResourceAsStream(FILE_SCAN_INDICATORS_FILENAME))
        {
            // A missing resource is skipped without error.
            if (inputStream != null)
            {
                // Parse JSON file
                JSONObject obj = new JSONObject(new JSONTokener(inputStream));
                this.fileScanPolicyConfig = new FileScanPolicyConfig(obj);
            }
        }
        try (InputStream policyInputStream = classLoader.getResourceAsStream(DEFAULT_FILE_SCAN_POLICY_FILENAME))
            {
            if (policyInputStream != null)
            {
                // Parse XML file
                Document document = SecurityUtil.getDocumentBuilder().parse(policyInputStream);
                initPreFilters(document);
                    }
                }
        LOGGER.log(Level.INFO, "Successfully loaded {0} and {1} from ClassLoader for attachment pre filter", new Object[]{FILE_SCAN_INDICATORS_FILENAME, DEFAULT_FILE_SCAN_POLICY_FILENAME});
        this.defaultPolicyLoaded = true;
    }

    private void addRule(FileScanRule fileScanRule)
    {
        // A fresh map cannot hold the name yet, so the duplicate check is needed only on later
        // insertions.
        if (this.ruleMap == null)
        {
            this.ruleMap = new HashMap<>();
        }
        else if (this.ruleMap.containsKey(fileScanRule.getName()))
        {
            LOGGER.log(Level.SEVERE, "Invalid Configuration :: Duplicate rule: '" + fileScanRule.getName() + "' is configured");
            throw new FileScanPolicyException(FileScanPolicyErrorCode.DUPLICATE_RULE);
        }
        this.ruleMap.put(fileScanRule.getName(), fileScanRule);
    }

    private FileScanRule getRule(String name)
    {
        if (this.ruleMap != null)
        {
            return this.ruleMap.get(name);
        }
        return null;
    }

    private void addFileScanPolicy(String policyName, List<String> ruleNames)
    {
        if (fileScanPolicyMap == null)
            {
            fileScanPolicyMap = new HashMap<>();
        }
        else if (fileScanPolicyMap.containsKey(policyName))
        {
            LOGGER.log(Level.SEVERE, "Invalid Configuration :: Duplicate file-scan policy-name: '" + policyName + "' is configured");
            throw new FileScanPolicyException(FileScanPolicyErrorCode.DUPLICATE_POLICY);
        }
        fileScanPolicyMap.put(policyName, ruleNames);

    }

    private List<String> getFileScanPolicyRuleList(String policyName)
    {
        if (this.fileScanPolicyMap != null)
        {
            return this.fileScanPolicyMap.get(policyName);
        }
        return null;
    }

    private FileScanPolicyConfig getFileScanPolicyConfig()
    {
        return this.fileScanPolicyConfig;
    }

        List<AnalysisResult> scanFile(File file) throws IOException
        {
        // Uses the default policy name, which must be defined by the default resource or a given
        // file; otherwise no rules match and the list is empty.
        return scanFile(file, DEFAULT_FILE_SCAN_POLICY_NAME);
        }

        List<AnalysisResult> scanFile(File file, String preScanPolicyName) throws IOException
        {
            String fileName = file.getName();
            // The content type comes from SecurityUtil for the file and its name, and goes into
            // the FileInput that every analyzer receives.
            String contentType = SecurityUtil.getMimeTypeUsingTika(file, fileName);

        FileInput fileMeta = new FileInput(fileName, contentType, file);
        return scanFile(file, fileMeta, preScanPolicyName);
    }

    /**
     * Returns results in policy order, dropping nulls, and returns an empty list for a null or
     * unknown policy name. For example, with rules [A learning, B enforcement, C], a non-benign A
     * is recorded and scanning continues. If B is then non-benign, [A, B] is returned and C never
     * runs.
     */
    public List<AnalysisResult> scanFile(File file, FileInput fileMeta, String preScanPolicyName)
    {
        List<AnalysisResult> analysisResults = new ArrayList<>();
        if (preScanPolicyName != null)
        {
            List<String> rules = getFileScanPolicyRuleList(preScanPolicyName);
            if (rules != null)
            {
                for (String eachRule : rules)
        {
            FileScanRule fileScanRule = getRule(eachRule);
            // A new analyzer is created for each rule, and all of them share the same FileInput
            // and policy config.
            ScanAnalyzer scanAnalyzer = new MetaAnalyzer(fileMeta, fileScanRule, getFileScanPolicyConfig());
            AnalysisResult analysisResult = scanAnalyzer.analyze();
        if (analysisResult != null)
        {
            analysisResults.add(analysisResult);
            // Block on the first failed pre filter rule
            if (!analysisResult.isBenign() && fileScanRule.getMode().isEnforcement())
        {
            return analysisResults;
        }
            }
        }}}
        return analysisResults;
    }
    /**
     * Throws IllegalArgumentException for a null, missing, directory or unreadable file. Otherwise
     * it scans with the default policy and returns false if any result is non-benign, including
     * results from learning-mode rules.
     */
    public boolean isSafeFile(File file)
    {
        if (file == null || !file.exists() || file.isDirectory() || !file.canRead())
        {
            throw new IllegalArgumentException("Invalid file argument " + file);
            }
        try
        {
            List<AnalysisResult> analysisResults = scanFile(file);
            for (AnalysisResult analysisResult : analysisResults)
            {
                if (!analysisResult.isBenign())
            {
                return false;
            }
        }
            return true;
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Couldn't scan file for safe attachment check! Exception: {0}", new Object[]{e.getMessage()});
            // A scan that fails with IOException is treated as unsafe.
            return false;
        }
    }
}
