package com.calnelor.tenant.security.core.domain;

/**
 * Stand-in for the tenant-security library's signed-in user (not served by any registry):
 * only the members this project reads.
 */
public interface IAuthorizedUser {
    Long getId();

    String getUsername();

    Long getAccountId();

    Long getTenantId();

    String getTenantName();

    String getLoginId();

    String getEmail();

    String getMobile();
}
