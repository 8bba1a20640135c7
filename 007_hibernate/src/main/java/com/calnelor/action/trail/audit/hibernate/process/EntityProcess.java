/*
 * Turns one audited entity change into an OperationMessage and sends it through TrailClient. call
 * walks the parallel propertyNames, types, state and old-state arrays and skips collection and
 * entity-typed properties. For each remaining property, relFilter copies relation ids and a
 * changed status into the message, and propertyFilter records a normalized before/after pair in a
 * TrailEntity. If no property change was recorded nothing is sent; otherwise the TrailEntity JSON
 * becomes the message detail.
 */
package com.calnelor.action.trail.audit.hibernate.process;

import com.calnelor.action.trail.audit.hibernate.entity.TrailEntity;
import com.calnelor.action.trail.audit.hibernate.entity.TrailProperty;
import com.calnelor.action.trail.core.annotation.Trail;
import com.calnelor.action.trail.core.domain.OperationMessage;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.client.TrailClient;

import io.geewit.web.utils.JsonUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.scheduling.annotation.Async;
import org.springframework.util.CollectionUtils;

/**
 * 实体日志
 */
@Slf4j
public class EntityProcess {


    /**
     * Any exception while building the record is logged and the change is dropped. The arrays must
     * share indexes, and the length of propertyNames sets how many entries are read.
     */
    @Async(value = "asyncThreadPoolExecutorTrail")
    public void call(Trail trail, TrailInfo trailInfo,
                     RevisionMetadata.RevisionType revisionType, String entityName, String id,
                     Object[] stateArr, Object[] oldState, String[] propertyNames, Type[] types) {
        OperationMessage operationMessage = OperationMessage.builder()
                .objectId(id)
                .objectOperation(entityName)
                .objectType(revisionType.name())
                .build();
        TrailEntity trailEntity = new TrailEntity();

        try {


            trailEntity.setId(id);
            trailEntity.setEntityName(entityName);
            trailEntity.setRevisionType(revisionType.name());

            // This stays null when the entity has no Trail annotation; relFilter then only logs a
            // warning and sets no relation ids or status.
            RelFieldContext fieldParseContext = null;
            if (null != trail) {
                fieldParseContext = RelFieldContext.builder()
                        .relLeftField(trail.relLeftField())
                        .relRightField(trail.relRightField())
                        .relMiddleField(trail.relMiddleField())
                        .statusField(trail.statusField())
                        .build();
            }


            for (int i = 0; i < propertyNames.length; i++) {
                Type type = types[i];
                if (type instanceof CollectionType || type instanceof EntityType) {
                    continue;
                }
                // Either whole array may be null, and each of its values is then read as null.
                Object old = null == oldState ? null : oldState[i];
                Object state = null == stateArr ? null : stateArr[i];
                String propertyName = propertyNames[i];

                // relFilter receives the raw values, before propertyFilter normalizes dates,
                // numbers and booleans.
                this.relFilter(fieldParseContext, propertyName, old, state, operationMessage);
                this.propertyFilter(propertyName, old, state, revisionType, trailEntity);
            }


            // An update that touched only skipped or unchanged properties ends here, so no message
            // is sent.
            if (CollectionUtils.isEmpty(trailEntity.getProperties())) {
                log.warn("没有实际数据变更，请关注!{}", JsonUtils.toJson(trailEntity));
                return;
            }
        } catch (Exception e) {
            log.error("build trail info error", e);
            return;
        }

        String body = JsonUtils.toJson(trailEntity);
        operationMessage.setObjectOperationDetail(body);

        this.saveAction(trailInfo, operationMessage);

    }

    public void propertyFilter(String propertyName, Object old, Object state, RevisionMetadata.RevisionType revisionType, TrailEntity trailEntity) {

        // Both sides are normalized first, so the UPDATE comparison works on display values. For
        // example, an old Long 5 and a new Long 5 both become "5", compare equal, and no property
        // is added.
        old = EntityProcess.handleValue(old);
        state = EntityProcess.handleValue(state);

        TrailProperty property = null;
        switch (revisionType) {
            // On delete every property is recorded, even a null one, with its value in the third
            // argument. On insert only non-null values are kept, in the second argument. On update
            // the new and old values are recorded only when they differ.
            case DELETE:
                property = new TrailProperty(propertyName, null, state);
                break;
            case INSERT:
                if (null != state) {
                    property = new TrailProperty(propertyName, state, null);
                }
                break;
            case UPDATE:
                if (!equalsObject(old, state)) {
                    property = new TrailProperty(propertyName, state, old);
                }
                break;
            default:
                break;
        }
        trailEntity.addProperties(property);

    }

    /**
     * A Date becomes text in yyyy-MM-dd HH:mm:ss form, a Long or BigDecimal becomes its toString,
     * and a Boolean becomes 1 or 0 (true gives 1). Other values pass through unchanged.
     */
    private static Object handleValue(Object value) {
        if (value instanceof Date) {
            return DateFormatUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss");
        } else if (value instanceof Long) {
            return Objects.toString(value, null);
        } else if (value instanceof Boolean) {
            return Boolean.TRUE.equals(value) ? 1 : 0;
        } else if (value instanceof BigDecimal) {
            return Objects.toString(value, null);
        } else {
            return value;
        }
    }

    private void relFilter(RelFieldContext fieldContext, String propertyName, Object old, Object state, OperationMessage operationMessage) {
        // Null new values are also skipped, so a relation field that is cleared leaves its id
        // unset.
        if (null == fieldContext || null == state || StringUtils.isBlank(propertyName)) {
            log.warn("rel未取值:{},{},{}", fieldContext, propertyName, state);
            return;
        }
        String stateValue = state.toString();

        if (propertyName.equals(fieldContext.getRelLeftField())) {
            operationMessage.setRelLeftId(stateValue);
        }

        if (propertyName.equals(fieldContext.getRelRightField())) {
            operationMessage.setRelRightId(stateValue);
        }

        if (propertyName.equals(fieldContext.getRelMiddleField())) {
            operationMessage.setRelMiddleId(stateValue);
        }

        // The status is set only when it differs from the old raw value; with a null old value,
        // any non-null status counts as changed.
        if (propertyName.equals(fieldContext.getStatusField())) {
            if (!Objects.equals(old, state)) {
                operationMessage.setObjectStatus(stateValue);
            }

        }

    }

    /**
     * 保存日志
     */
    private void saveAction(TrailInfo trailInfo, OperationMessage operationMessage) {

        try {

            // Send failures are only logged, and nothing is retried.
            TrailClient trailClient = TrailClient.getInstance();

            trailClient.send(trailInfo, operationMessage);
        } catch (Exception e) {
            log.error("SaveAction error", e);
        }

    }


    /**
     * Null-safe equality: two nulls are equal, a single null is unequal, and otherwise equals
     * decides.
     */
    private boolean equalsObject(Object o1, Object o2) {
        if (o1 == null && o2 != null) {
            return false;
        }
        if (o2 == null && o1 != null) {
            return false;
        }
        if (o1 == null) {
            return true;
        }
        return o1.equals(o2);
    }
}
