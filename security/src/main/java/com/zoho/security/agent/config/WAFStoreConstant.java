/*
 * Names of the files and folders that make up the configuration store, kept as shared constants so
 * readers and writers agree on them. Every value is its constant's name in lower case, and module
 * folders add their prefix in front of that. For example, AMW becomes "_m_amw" and HTTP_API_ROLE
 * becomes "http_api_role".
 */
package com.zoho.security.agent.config;

/**
 * File and folder names of the configuration store. Module folders carry the "_m_" prefix; the
 * other names get ".json" appended.
 */
public class WAFStoreConstant {

    public static final String APP = "app";
    /**
     * This constant and the four below are the only module folder names here.
     */
    public static final String HTTP_FIREWALL = "_m_http_firewall";
    public static final String HTTP_API_FIREWALL = "_m_http_api_firewall";
    public static final String AMW = "_m_amw";
    public static final String TIP = "_m_tip";
    public static final String RASP = "_m_rasp";
    /**
     * From here on, no value carries the module prefix.
     */
    public static final String JAVA_INSTRUMENTATION = "java_instrumentation";
    public static final String CAPTCHA_CONFIG = "captcha_config";
    public static final String POLICY = "policy";
    public static final String HTTP_PROTECTION_POLICY = "http_protection_policy";
    public static final String HTTP_FW_REGEX = "http_fw_regex";
    public static final String LOCATION = "location";
    public static final String USER_THREAT_ACTOR = "user_threat_actor";
    public static final String IP_GROUP = "ip_group";
    public static final String INBOUND_LOADBALANCER_IP_LIST = "inbound_loadbalancer_ip_list";
    public static final String PII_CATEGORY = "pii_category";
    public static final String APP_PROTECTION = "app_protection";
    public static final String API = "api";
    public static final String API_PROTECTION = "api_protection";
    public static final String HTTP_API_PROTECTION_POLICY = "http_api_protection_policy";
    public static final String HTTP_API_ROLE = "http_api_role";
    public static final String TEMPLATE = "template";
    public static final String SCHEMA_REGEX = "schema_regex";
    public static final String DEFAULT_PARAM = "default_param";
    public static final String DEFAULT_REQ_HEADER = "default_req_header";
    /**
     * A new entry should follow the lower-case naming pattern so the store's names stay
     * predictable from the constants.
     */
    public static final String DEFAULT_COOKIE = "default_cookie";
}
