// Stand-in for the platform's cache privileges.
package com.zoho.zcp.cache.cp.v100.auth;

public enum CachePrivilege {
    AGENT_READ_WRITE,
    SAS_READ_WRITE
}
