/*
 * Forwards Hibernate's post-insert, post-update and post-delete callbacks as audit events. Each
 * callback calls publish with its revision type and the states it has: an insert has no old state,
 * an update has both, and a delete passes its deleted values in the state slot. publish packs the
 * entity, its id, both states and the persister's property names and types into an
 * EntityAuditEvent. It then wraps that with the current thread's trail info and hands it to the
 * publisher given at construction.
 */
package com.calnelor.action.trail.audit.hibernate.event.listener;

import com.calnelor.action.trail.audit.hibernate.event.EntityPostSaveEvent;
import com.calnelor.action.trail.audit.hibernate.event.model.EntityAuditEvent;
import com.calnelor.action.trail.audit.hibernate.event.publish.EntityAuditEventPublish;
import com.calnelor.action.trail.core.context.TrailInfoHolder;

import java.io.Serializable;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.data.history.RevisionMetadata;

/**
 * Turns Hibernate's post-insert, post-update and post-delete events into EntityPostSaveEvents,
 * with the current request's trail info, for EntityAuditEventListener to take after commit.
 */
public class HibernateEntityEventListener implements PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {
    /**
     * Receives each EntityPostSaveEvent that publish builds.
     */
    private final EntityAuditEventPublish entityAuditEventPublish;

    public HibernateEntityEventListener(EntityAuditEventPublish entityAuditEventPublish) {
        this.entityAuditEventPublish = entityAuditEventPublish;
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        // A null old state marks an insert, which has no earlier values to compare against.
        publish(RevisionMetadata.RevisionType.INSERT, event.getEntity(), event.getId(), event.getState(), null, event.getPersister());
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        publish(RevisionMetadata.RevisionType.UPDATE, event.getEntity(), event.getId(), event.getState(), event.getOldState(), event.getPersister());
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        publish(RevisionMetadata.RevisionType.DELETE, event.getEntity(), event.getId(), event.getDeletedState(), null, event.getPersister());
    }

    private void publish(RevisionMetadata.RevisionType revisionType, Object entity, Serializable id,
                         Object[] state, Object[] oldState, EntityPersister persister) {
        EntityAuditEvent auditEvent = EntityAuditEvent.builder()
                .entity(entity)
                .id(id)
                .state(state)
                .oldState(oldState)
                .propertyNames(persister.getPropertyNames())
                .types(persister.getPropertyTypes())
                .build();
        // TrailInfoHolder is thread-local, so this reads the info of the request on the thread
        // that runs the flush. It is null when that thread holds none.
        entityAuditEventPublish.publish(new EntityPostSaveEvent<>(revisionType, TrailInfoHolder.get(), auditEvent));
    }

    /**
     * Returns false for every persister, so Hibernate treats this listener as needing no
     * post-commit handling.
     */
    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return false;
    }
}
