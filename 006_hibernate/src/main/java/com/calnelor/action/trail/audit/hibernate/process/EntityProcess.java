/*
 * Turns one change's raw Hibernate state arrays into a TrailEntity that lists per-property new and
 * old values. It serializes that entity to JSON and sends it with the operator's TrailInfo through
 * TrailClient. call walks the parallel property arrays, skips collection and association
 * properties, and chooses what to record by revision type. A change that yields no properties is
 * only logged, and build or send errors are logged rather than rethrown.
 */
package com.calnelor.action.trail.audit.hibernate.process;

import com.calnelor.action.trail.audit.hibernate.entity.TrailEntity;
import com.calnelor.action.trail.audit.hibernate.entity.TrailProperty;
import com.calnelor.action.trail.core.domain.OperationMessage;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.client.TrailClient;

import io.geewit.web.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.scheduling.annotation.Async;

/**
 * 描述: repository save process
 *
 */
public class EntityProcess {
    private static final Logger log = LoggerFactory.getLogger(EntityProcess.class);

    @Async("asyncThreadPoolExecutorTrail")
    public void call(TrailInfo trailInfo, RevisionMetadata.RevisionType revisionType, String entityName, String id, Object[] stateArr, Object[] oldState, String[] propertyNames, Type[] types) {

        TrailEntity trailEntity = new TrailEntity();
        try {
            trailEntity.setId(id);
            trailEntity.setEntityName(entityName);
            trailEntity.setRevisionType(revisionType.name());

            List<TrailProperty> trailProperties = new ArrayList<>();
            // propertyNames drives the loop, so types and any non-null state arrays must be at
            // least as long; a shorter array throws, and the catch below logs it.
            for (int i = 0; i < propertyNames.length; i++) {
                // 忽略集合元素
                Type type = types[i];
                // Leaves only basic values in the record.
                if (type instanceof CollectionType || type instanceof EntityType) {
                    continue;
                }
                // A null array gives null for every property instead of failing.
                Object old = null == oldState ? null : oldState[i];
                Object state = null == stateArr ? null : stateArr[i];
                String propertyName = propertyNames[i];

                TrailProperty property = null;
                // There is no default branch, so any revision type other than these three adds
                // nothing.
                switch (revisionType) {
                    // A delete records every basic property, with its state as the old value and
                    // no new value.
                    case DELETE:
                        property = new TrailProperty(propertyName, null, state);
                        break;
                    // An insert records only non-null values, as new values with no old value.
                    case INSERT:
                        if (null != state) {
                            property = new TrailProperty(propertyName, state, null);
                        }
                        break;
                    // An update records only properties that differ: old 5 and new 7 give (name,
                    // 7, 5), while old null and new null give nothing.
                    case UPDATE:
                        if (!equalsObject(old, state)) {
                            property = new TrailProperty(propertyName, state, old);
                        }
                        break;
                }
                if (null != property) {
                    trailProperties.add(property);
                }
            }
            // When nothing is recorded, nothing is sent; the entity is logged as JSON without
            // properties.
            if (trailProperties.isEmpty()) {
                log.warn("没有实际数据变更，请关注!{}", JsonUtils.toJson(trailEntity));
                return;
            }
            trailEntity.setProperties(trailProperties);
        } catch (Exception e) {
            log.error("build trail info error", e);
            return;
        }
        // Serialization sits outside the try, so a failure here propagates to the caller.
        String body = JsonUtils.toJson(trailEntity);

        // Beside the JSON body, the message repeats the id, entity name and revision type as
        // separate fields.
        OperationMessage operationMessage = OperationMessage.builder()
                .objectId(id)
                .objectOperation(entityName)
                .objectOperationDetail(body)
                .objectType(revisionType.name())
                .build();
        saveAction(trailInfo, operationMessage);
    }

    /**
     * 发送到trailService进行存储
     *
     * @param trailInfo TrailInfo
     */
    private void saveAction(TrailInfo trailInfo, OperationMessage operationMessage) {
        // Failures, including getting the client instance, are logged and swallowed.
        try {
            TrailClient trailClient = TrailClient.getInstance();
            trailClient.send(trailInfo, operationMessage);
        } catch (Exception e) {
            log.error("SaveAction error", e);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, exactly one null is unequal, otherwise
     * o1.equals(o2) decides. Arrays compare by reference, so equal contents in a new array count
     * as a change.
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
