// Stand-in for the platform's cache credential holder: a provider asked for the credentials of
// each privilege whenever a pool is created.
package com.zoho.zcp.cache.cp.v100.auth;

import java.util.Map;
import java.util.function.Supplier;

public class CacheCredential {

    private final Supplier<Map<CachePrivilege, Credential>> credentialProvider;

    private CacheCredential(Supplier<Map<CachePrivilege, Credential>> credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    /**
     * Runs the provider and returns the credential for the privilege, or null when it has none.
     */
    public Credential getCredential(CachePrivilege cachePrivilege) {
        return credentialProvider.get().get(cachePrivilege);
    }

    public static class Builder {

        private Supplier<Map<CachePrivilege, Credential>> credentialProvider;

        public Builder setCredentialProvider(Supplier<Map<CachePrivilege, Credential>> credentialProvider) {
            this.credentialProvider = credentialProvider;
            return this;
        }

        public CacheCredential build() {
            return new CacheCredential(credentialProvider);
        }
    }
}
