// Stand-in for the platform's cache credential: a Redis username and password.
package com.zoho.zcp.cache.cp.v100.auth;

public class Credential {

    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
