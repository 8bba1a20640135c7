package com.calnelor.action.trail.vo;

import java.io.Serializable;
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
}
