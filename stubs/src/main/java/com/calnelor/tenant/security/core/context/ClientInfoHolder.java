package com.calnelor.tenant.security.core.context;

/**
 * Stand-in for the tenant-security library's holder of the signed-in client (app) id. Client
 * sign-in is not stood in, so no request has one.
 */
public class ClientInfoHolder {
    private static final ThreadLocal<String> CLIENT_ID = new ThreadLocal<>();

    public static String get() {
        return CLIENT_ID.get();
    }
}
