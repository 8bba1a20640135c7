/*
 * Holds extra detail for one recorded event: the resource acted on, caller IP, request body,
 * client and tenant, elapsed time and response status, as a Lombok data class.
 */
package com.calnelor.action.trail.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok drops the "is" prefix for the primitive boolean, so the accessors are isUdConfig() and
 * setUdConfig(), and an unset flag reads false.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class EventExtendInfo {

    /**
     * 资源Id
     */
    private String resourceId;

    /**
     * 资源类型
     */
    private String resourceType;

    /**
     * 资源编号
     */
    private String resourceCode;

    /**
     * 资源名称
     */
    private String resourceName;

    /**
     * 客户端remote IP
     */
    private String realRemoteIp;

    /**
     * 请求body
     */
    private String requestBody;

    /**
     * 是否在自动化策略配置中
     */
    private boolean isUdConfig;

    /**
     * 应用Id
     */
    private String clientId;

    /**
     * 租户Id
     */
    private String tenantId;


    /**
     * 租户编码
     */
    private String tenantName;

    /**
     * 接口耗时
     */
    private Long costTime;


    /**
     * 响应码
     */
    private Integer responseStatus;

}
