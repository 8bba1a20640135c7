/*
 * Spring application event that carries a revision type and the operator's TrailInfo, with the
 * changed entity payload as its source; EntityAuditEventPublish publishes it and
 * EntityAuditEventListener consumes it.
 */
package com.calnelor.action.trail.audit.hibernate.event;

import com.calnelor.action.trail.core.domain.TrailInfo;

import lombok.Getter;
import lombok.Setter;

import org.springframework.context.ApplicationEvent;
import org.springframework.data.history.RevisionMetadata;

public class EntityPostSaveEvent<T> extends ApplicationEvent {
    @Setter
    @Getter
    private RevisionMetadata.RevisionType revisionType;
    @Setter
    @Getter
    private TrailInfo trailInfo;

    public EntityPostSaveEvent(RevisionMetadata.RevisionType revisionType, TrailInfo trailInfo, T entity) {
        // The payload becomes the event source, which the listener's condition tests and casts;
        // EventObject rejects a null source.
        super(entity);
        this.revisionType = revisionType;
        this.trailInfo = trailInfo;
    }
}
