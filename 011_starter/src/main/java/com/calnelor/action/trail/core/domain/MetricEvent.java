/*
 * Holds one trail record as the trail server receives it in a list. The nested Builder fills the
 * event id, the type and the user fields, and it stamps the time on build. Every other field is
 * set through the generated setters.
 */
package com.calnelor.action.trail.core.domain;

import java.util.Date;

import lombok.Data;

/**
 * One trail record as the trail server takes it: the request, the operator and the entity change.
 */
@Data
public class MetricEvent {
    private String eventId;
    /**
     * Carries the request's trace id, which the sender logs when a full queue drops the event.
     */
    private String requestId;
    private String eventType;
    private Date eventTime;
    private Long userId;
    private String username;
    private Long accountId;
    private Long tenantId;
    private String tenantName;
    private String loginId;
    private String clientId;
    private String objectId;
    private String objectOperation;
    private String objectType;
    private String objectOperationDetail;
    private String relLeftId;
    private String relRightId;
    private String relMiddleId;
    private String objectStatus;
    private String host;
    private String httpMethod;
    private String uri;
    private String path;
    private String serviceName;
    private String resourceCode;
    private String params;
    private String requestBody;
    /**
     * Appears in the sent JSON under the name isRead.
     */
    private Boolean isRead;

    public static class Builder {
        /**
         * Every builder call writes into this one instance, so a second build returns the same
         * object with a new time.
         */
        private final MetricEvent event = new MetricEvent();

        public Builder eventId(String eventId) {
            event.setEventId(eventId);
            return this;
        }

        /**
         * A null operator leaves all user fields null, while the client id is set either way.
         */
        public Builder userInfo(Operator operator, String clientId) {
            if (operator != null) {
                event.setUserId(operator.getUserId());
                event.setUsername(operator.getUsername());
                event.setAccountId(operator.getAccountId());
                event.setTenantId(operator.getTenantId());
                event.setTenantName(operator.getTenantName());
                event.setLoginId(operator.getLoginId());
            }
            event.setClientId(clientId);
            return this;
        }

        public Builder eventType(String eventType) {
            event.setEventType(eventType);
            return this;
        }

        public MetricEvent build() {
            // The time is taken at build, not when the builder was created.
            event.setEventTime(new Date());
            return event;
        }
    }
}
