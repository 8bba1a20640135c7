/*
 * Holds the signed-in user copied from an IAuthorizedUser. The no-argument constructor leaves
 * every field null.
 */
package com.calnelor.action.trail.core.domain;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The signed-in user who made the call.
 */
@Data
@NoArgsConstructor
public class Operator {
    private Long userId;
    private String username;
    private Long accountId;
    private Long tenantId;
    private String tenantName;
    private String loginId;

    /**
     * Copies the six user fields one by one. A null user throws NullPointerException.
     */
    public Operator(IAuthorizedUser user) {
        this.userId = user.getId();
        this.username = user.getUsername();
        this.accountId = user.getAccountId();
        this.tenantId = user.getTenantId();
        this.tenantName = user.getTenantName();
        this.loginId = user.getLoginId();
    }
}
