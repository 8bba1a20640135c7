/*
 * Receives entity-change events once the publishing transaction commits, on the trail thread pool,
 * and decides whether the change is audited. It drops the event when auditing is switched off,
 * when the operator's account is on the exclude list, when the entity class turns its Trail
 * annotation off, or when the class has no Table annotation. An event that passes these checks is
 * reduced to the class simple name and a string id. Those go with the raw state arrays to
 * EntityProcess.call, which builds and sends the record.
 */
package com.calnelor.action.trail.audit.hibernate.event.listener;

import com.calnelor.action.trail.audit.hibernate.event.EntityPostSaveEvent;
import com.calnelor.action.trail.audit.hibernate.event.model.EntityAuditEvent;
import com.calnelor.action.trail.audit.hibernate.process.EntityProcess;
import com.calnelor.action.trail.core.annotation.Trail;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.config.ActionTrailConfig;

import io.geewit.web.utils.JsonUtils;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Table;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.util.CollectionUtils;

/**
 * 描述: listener
 *
 */
public class EntityAuditEventListener {
    private static final Logger log = LoggerFactory.getLogger(EntityAuditEventListener.class);
    private final EntityProcess entityProcess;
    private final ActionTrailConfig actionTrailConfig;

    public EntityAuditEventListener(EntityProcess entityProcess, ActionTrailConfig actionTrailConfig) {
        this.entityProcess = entityProcess;
        this.actionTrailConfig = actionTrailConfig;
    }

    /**
     * Fires only in the after-commit phase of the publishing transaction. The condition admits
     * only events whose source is an EntityAuditEvent, which keeps the cast below valid.
     */
    @Async("asyncThreadPoolExecutorTrail")
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    @TransactionalEventListener(classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.action.trail.audit.hibernate.event.model.EntityAuditEvent)",
            phase = TransactionPhase.AFTER_COMMIT)
    public void entityAuditListener(EntityPostSaveEvent<EntityAuditEvent> event) {
        EntityAuditEvent entityAuditEvent = (EntityAuditEvent) event.getSource();
        Object entity = entityAuditEvent.getEntity();
        Serializable id = entityAuditEvent.getId();
        TrailInfo trailInfo = event.getTrailInfo();
        // isFalse returns false for null, so a missing enable flag lets auditing go on; only an
        // explicit false stops it.
        if (BooleanUtils.isFalse(actionTrailConfig.getEnable())) {
            return;
        }
        // Skips the event when the operator's account id equals any non-null entry of the exclude
        // list. A null TrailInfo, operator or account id, or an empty list, lets it through.
        if (null != trailInfo && null != trailInfo.getOperator() && null != trailInfo.getOperator().getAccountId() && !CollectionUtils.isEmpty(actionTrailConfig.getExcludeAccountId()) && actionTrailConfig.getExcludeAccountId().stream().filter(Objects::nonNull).anyMatch(accountId -> accountId.equals(trailInfo.getOperator().getAccountId()))) {
            return;
        }
        String entityName;
        String primaryId = null;
        try {
            // Only annotations declared on the concrete class are read, so one on a superclass is
            // not seen. A class with no Trail annotation is still audited.
            Trail trail = entity.getClass().getDeclaredAnnotation(Trail.class);
            if (null != trail && !trail.enable()) {
                return;
            }
            Table table = entity.getClass().getDeclaredAnnotation(Table.class);
            if (null == table) {
                return;
            }
            // A null id leaves primaryId null.
            if (id != null) {
                primaryId = id.toString();
            }
            entityName = entity.getClass().getSimpleName();

        } catch (Exception e) {
            // Any exception here, including the one a null entity causes at getClass, is logged
            // with the TrailInfo as JSON and the event is dropped.
            log.error("before-call-trailInfo:{}", JsonUtils.toJson(trailInfo), e);
            return;
        }
        // call is itself @Async on the same pool, so through a Spring proxy the record is built
        // and sent on another pool thread.
        entityProcess.call(trailInfo, event.getRevisionType(), entityName, primaryId, entityAuditEvent.getState(), entityAuditEvent.getOldState(), entityAuditEvent.getPropertyNames(), entityAuditEvent.getTypes());
    }
}
