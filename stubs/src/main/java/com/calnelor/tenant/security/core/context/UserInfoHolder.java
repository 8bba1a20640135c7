package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

/**
 * Stand-in for the tenant-security library's holder of the signed-in user of the current request;
 * the sign-in stand-in sets and clears it.
 */
public class UserInfoHolder {
    private static final ThreadLocal<IAuthorizedUser> USER = new ThreadLocal<>();

    public static IAuthorizedUser get() {
        return USER.get();
    }

    public static void put(IAuthorizedUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }
}
