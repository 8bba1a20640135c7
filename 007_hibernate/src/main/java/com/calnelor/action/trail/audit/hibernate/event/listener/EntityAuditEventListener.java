/*
 * Receives entity post-save events after the surrounding transaction commits, on the
 * asyncThreadPoolExecutorTrail executor, and decides whether each change should be audited. It
 * drops the event when tracking is globally disabled, when the operator's account is excluded,
 * when the entity class carries a disabled Trail annotation, or when the class has no Table
 * annotation. Each event that remains is passed to EntityProcess.call with its state arrays and
 * the optional Trail settings.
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

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.util.CollectionUtils;

@Slf4j
public class EntityAuditEventListener {
    private final EntityProcess entityProcess;
    private final ActionTrailConfig actionTrailConfig;


    public EntityAuditEventListener(EntityProcess entityProcess, ActionTrailConfig actionTrailConfig) {
        this.entityProcess = entityProcess;
        this.actionTrailConfig = actionTrailConfig;
    }


    /**
     * The condition limits this listener to events whose source is an EntityAuditEvent, which
     * makes the cast below valid. AFTER_COMMIT means changes from rolled-back transactions are not
     * logged.
     */
    @Async(value = "asyncThreadPoolExecutorTrail")
    @TransactionalEventListener(classes = {EntityPostSaveEvent.class}, condition = "event.source instanceof T(com.calnelor.action.trail.audit.hibernate.event.model.EntityAuditEvent)", phase = TransactionPhase.AFTER_COMMIT)
    public void entityAuditListener(EntityPostSaveEvent<EntityAuditEvent> event) {
        EntityAuditEvent entityAuditEvent = (EntityAuditEvent) event.getSource();
        Object entity = entityAuditEvent.getEntity();
        Serializable id = entityAuditEvent.getId();

        TrailInfo trailInfo = event.getTrailInfo();

        // 配置enable=false时，全局埋点失效
        if (BooleanUtils.isFalse(this.actionTrailConfig.getEnable())) {
            return;
        }

        // 配置了accountId 这个用户不会记录日志
        if (null != trailInfo
                && null != trailInfo.getOperator()
                && null != trailInfo.getOperator().getAccountId()
                && !CollectionUtils.isEmpty(this.actionTrailConfig.getExcludeAccountId())
                && this.actionTrailConfig.getExcludeAccountId().stream().filter(Objects::nonNull).anyMatch(accountId -> accountId.equals(trailInfo.getOperator().getAccountId()))) {
            // This is reached only when trailInfo, its operator and its accountId are all non-null
            // and the accountId equals a non-null entry of the exclude list. An event with no
            // operator is still audited.
            return;
        }

        String primaryId = null;
        Trail trail;
        String entityName;
        try {
            // Only annotations declared directly on the runtime class are read, so annotations on
            // a superclass are not seen. A null Trail means the change is audited with no relation
            // fields.
            trail = entity.getClass().getDeclaredAnnotation(Trail.class);
            if (null != trail) {
                if (!trail.enable()) {
                    return;
                }
            }
            Table table = entity.getClass().getDeclaredAnnotation(Table.class);
            if (null == table) return;
            if (null != id) primaryId = id.toString();
            entityName = entity.getClass().getSimpleName();
        } catch (Exception e) {
            log.error("before-call-trailInfo:{}", JsonUtils.toJson(trailInfo), e);
            return;
        }

        this.entityProcess.call(trail, trailInfo, event.getRevisionType()
                , entityName, primaryId, entityAuditEvent.getState()
                , entityAuditEvent.getOldState(), entityAuditEvent.getPropertyNames()
                , entityAuditEvent.getTypes());
    }

}
