package com.calnelor.action.trail.vo;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString; Serializable lets the event be
 * sent as a whole.
 */
@Data
public class MetricEvent implements Serializable {

    /**
     * 唯一ID
     */
    private String eventId;

    /**
     * 版本号
     */
    private String eventVersion;

    /**
     * 请求参数
     */
    private String requestParameters;

    /**
     * 返回数据
     */
    private String responseElements;

    /**
     * 该请求的发起机构
     */
    private String eventSource;

    /**
     * 该请求的发起地址
     */
    private String sourceIpAddress;

    /**
     * 错误码
     */
    private String errorCode;

    /**
     * 客户端携带的UA信息
     */
    private String userAgent;

    /**
     * 成员结构体类型，上传用户身份信息
     */
    private UserIdentity userIdentity;

    /**
     * 事件类型
     */
    private String eventType;

    /**
     * API接口名称
     */
    private String eventName;

    /**
     * 发起请求的服务名
     */
    private String serviceName;

    /**
     * 请求发起的时间
     */
    private Date eventTime;

    /**
     * 来自
     */
    private String referer;

    /**
     * 用户信息
     */
    private Long userId;
    private String username;
    private Long accountId;
    private Long tenantId;
    private String tenantName;
    private String loginId;

    /**
     * 应用Id
     */
    private String clientId;

    /**
     * 资源信息
     */
    private String resourceId;
    private String resourceType;
    private String resourceCode;
    private String resourceName;

    /**
     * 请求信息
     */
    private String uri;
    private String host;
    private String path;
    private String httpMethod;
    private String scheme;
    private Integer status;
    private String ip;
    private String requestBody;

    /**
     * 接口耗时
     */
    private Long costTime;

    /**
     * 响应码
     */
    private Integer responseStatus;

    /**
     * 网关机器
     */
    private String machineHostName;
    private String machineIp;

    /**
     * Builds an event from the route and request details of the gateway trail; the user's ids fill
     * the tenant only where none was given.
     */
    public static class Builder {
        private final MetricEvent event = new MetricEvent();

        public Builder uri(URI uri) {
            event.setUri(uri == null ? null : uri.toString());
            return this;
        }

        public Builder tenantId(Long tenantId) {
            event.setTenantId(tenantId);
            return this;
        }

        public Builder tenantName(String tenantName) {
            event.setTenantName(tenantName);
            return this;
        }

        public Builder userInfo(IAuthorizedUser user) {
            if (user != null) {
                event.setUserId(user.getId());
                event.setUsername(user.getUsername());
                event.setAccountId(user.getAccountId());
                event.setLoginId(user.getLoginId());
                if (event.getTenantId() == null) {
                    event.setTenantId(user.getTenantId());
                    event.setTenantName(user.getTenantName());
                }
            }
            return this;
        }

        public Builder clientId(String clientId) {
            event.setClientId(clientId);
            return this;
        }

        public Builder costTime(Long costTime) {
            event.setCostTime(costTime);
            return this;
        }

        public Builder responseStatus(Integer responseStatus) {
            event.setResponseStatus(responseStatus);
            return this;
        }

        public Builder httpMethod(String httpMethod) {
            event.setHttpMethod(httpMethod);
            return this;
        }

        public Builder eventId(String eventId) {
            event.setEventId(eventId);
            return this;
        }

        public Builder eventType(String eventType) {
            event.setEventType(eventType);
            return this;
        }

        public MetricEvent build() {
            event.setEventTime(new Date());
            return event;
        }
    }
}
