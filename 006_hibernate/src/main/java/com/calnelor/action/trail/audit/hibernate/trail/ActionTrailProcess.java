/*
 * Builds a per-field change record for one entity revision and hands it to the trail client. It
 * runs asynchronously on the named executor. call walks the index-aligned property, type and state
 * arrays and skips collection and entity-typed fields. It keeps fields according to the revision
 * type and serializes the record to JSON as the detail of an OperationMessage, which saveAction
 * sends. Build and send errors are logged rather than thrown.
 */
package com.calnelor.action.trail.audit.hibernate.trail;

import com.calnelor.action.trail.audit.hibernate.trail.vo.TrailEntity;
import com.calnelor.action.trail.audit.hibernate.trail.vo.TrailProperty;
import com.calnelor.action.trail.core.domain.OperationMessage;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.client.TrailClient;

import io.geewit.web.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.scheduling.annotation.Async;

@Slf4j
public class ActionTrailProcess {

    /**
     * Runs on the executor bean named here, so the caller does not wait; types, newState and
     * oldState must be at least as long as propNames.
     */
    @Async("asyncThreadPoolExecutorTrail")
    public void call(TrailInfo trailInfo, RevisionMetadata.RevisionType revType, String className, String id, Object[] newState, Object[] oldState, String[] propNames, Type[] types){
        TrailEntity trailEntity = new TrailEntity();
        try {
            trailEntity.setId(id);
            trailEntity.setEntityName(className);
            trailEntity.setRevisionType(revType.name());
            List<TrailProperty> trailProperties = new ArrayList<>();
            for (int i=0 ;i <propNames.length; i++) {
                Type type = types[i];
                //如果type类型为CollectionType和EntityType则跳过不处理
                if(type instanceof CollectionType || type instanceof EntityType) {
                    continue;
                }
                // A null whole state array becomes a null value for every field instead of
                // failing.
                Object old=null == oldState? null: oldState[i];
                Object state=null == newState? null: newState[i];
                String propName=propNames[i];
                TrailProperty trailProperty = null;
                // INSERT keeps only non-null values, DELETE keeps every remaining field using the
                // newState value, UPDATE keeps only fields that differ, and other types keep
                // nothing.
                switch (revType) {
                    case DELETE:
                        trailProperty = new TrailProperty(propName, null, state);
                        break;
                    case INSERT:
                        if(null != state) {
                            trailProperty = new TrailProperty(propName, state, null);
                        }
                        break;
                    case UPDATE:
                        // For example, old 5 and new 5 give no entry, while old null and new 5
                        // give one.
                        if(!equalsObject(old, state)) {
                            trailProperty = new TrailProperty(propName, state, old);
                        }
                        break;
                    default:
                        break;
                }
                if(null != trailProperty) {
                    trailProperties.add(trailProperty);
                }
            }
            // When no field qualifies, nothing is sent and only a warning is logged.
            if(trailProperties.isEmpty()) {
                log.warn("没有实际数据变更，请关注!{}", JsonUtils.toJson(trailEntity));
                return;
            }
            trailEntity.setProperties(trailProperties);
        }catch (Exception e) {
            log.error("build trail info error", e);
            return;
        }
        // This serialization is outside the try block, so an exception here is not caught by it.
        String result = JsonUtils.toJson(trailEntity);
        OperationMessage operationMessage = OperationMessage.builder()
                .objectId(id)
                .objectOperation(className)
                .objectOperationDetail(result)
                .objectType(revType.name()).build();
        saveAction(trailInfo, operationMessage);
    }

    /**
     * 调用服务保存修改内容日志
     * @param trail  当前请求信息
     * @param operationMessage  日志内容
     */
    private void saveAction(TrailInfo trail, OperationMessage operationMessage) {
        // Send failures are only logged, so they never reach the caller.
        try {
            TrailClient trailClient = TrailClient.getInstance();
            trailClient.send(trail, operationMessage);
        }catch (Exception e) {
            log.error("SaveAction error", e);
        }
    }

    /**
     * Null-safe comparison: two nulls are equal, a single null is not, and otherwise the result
     * comes from o1.equals.
     */
    private boolean equalsObject(Object o1, Object o2) {
        if (o1 == null && o2 != null) {
            return false;
        } else if (o2 == null && o1 != null) {
            return false;
        } else if (o1 == null) {
            return true;
        } else {
            return o1.equals(o2);
        }
    }
}
