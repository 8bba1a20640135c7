/*
 * Serializable record of who made a request; Lombok @Data generates its accessors, equals,
 * hashCode and toString.
 */
package com.calnelor.action.trail.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserIdentity implements Serializable {

    /**
     * 会话信息
     */
    private String sessionContext;

    /**
     * 用户身份 提交请求的用户或者服务器的唯一标识。
     */
    private String accountId;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 租户ID
     */
    private String terantId;
}
