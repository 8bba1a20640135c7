package com.calnelor.tenant.security.core.domain;

import lombok.Data;

/**
 * Stand-in for the tenant-security library's user: a plain bean, read from the userinfo JSON.
 */
@Data
public class AuthorizedUser implements IAuthorizedUser {
    private Long id;
    private String username;
    private Long accountId;
    private Long tenantId;
    private String tenantName;
    private String loginId;
    private String email;
    private String mobile;
}
