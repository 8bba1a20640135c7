/*
 * Holds the ApplicationEventPublisher that Spring injects through ApplicationEventPublisherAware,
 * and forwards EntityPostSaveEvent instances to it. Code outside Spring's event wiring can raise
 * audit events this way.
 */
package com.calnelor.action.trail.audit.hibernate.event.publish;

import com.calnelor.action.trail.audit.hibernate.event.EntityPostSaveEvent;
import com.calnelor.action.trail.audit.hibernate.event.model.EntityAuditEvent;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class EntityAuditEventPublish implements ApplicationEventPublisherAware {
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void setApplicationEventPublisher(@NotNull ApplicationEventPublisher applicationEventPublisher) {
        // Spring calls this while creating the bean; publish called before then would hit a null
        // publisher.
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Publishing inside a transaction defers the after-commit listener until that transaction
     * commits.
     */
    public void publish(EntityPostSaveEvent<EntityAuditEvent> event) {
        applicationEventPublisher.publishEvent(event);
    }
}
