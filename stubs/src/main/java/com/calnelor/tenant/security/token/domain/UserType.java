package com.calnelor.tenant.security.token.domain;

/**
 * Stand-in for the tenant-security library's kinds of caller, with the header/cookie names that
 * carry each kind's token and its userinfo (Base64 of zlib-deflated user JSON).
 */
public enum UserType {
    USER("xforce-saas-token", "x-userinfo"),
    APPID("x-app-token", "x-app-userinfo");

    private final String tokenKey;
    private final String userinfoKey;

    UserType(String tokenKey, String userinfoKey) {
        this.tokenKey = tokenKey;
        this.userinfoKey = userinfoKey;
    }

    public String tokenKey() {
        return tokenKey;
    }

    public String userinfoKey() {
        return userinfoKey;
    }
}
