package com.calnelor.action.trail.vo;

import lombok.Data;

/**
 * The user carried in a token's userinfo claim.
 */
@Data
public class UserSessionInfo {
    /**
     * Field names match the keys of the decoded userinfo JSON.
     */
    private Long id;
    private String username;
    private Long accountId;
    private Long tenantId;
    private String tenantName;
    private String loginId;
}
