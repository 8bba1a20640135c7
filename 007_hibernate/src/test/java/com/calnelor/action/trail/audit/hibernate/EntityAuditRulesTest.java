/*
 * Checks the audit rules around entity changes. It covers which entities and accounts
 * EntityAuditEventListener passes on to EntityProcess, which property changes
 * EntityProcess.propertyFilter keeps and how it converts their values, and how EntityProcess.call
 * fills relation ids and status from the Trail annotation. The last test builds a small Spring
 * context so that processed events land in a list instead of being sent.
 */
package com.calnelor.action.trail.audit.hibernate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.calnelor.action.trail.audit.hibernate.entity.TrailEntity;
import com.calnelor.action.trail.audit.hibernate.entity.TrailProperty;
import com.calnelor.action.trail.audit.hibernate.event.EntityPostSaveEvent;
import com.calnelor.action.trail.audit.hibernate.event.listener.EntityAuditEventListener;
import com.calnelor.action.trail.audit.hibernate.event.model.EntityAuditEvent;
import com.calnelor.action.trail.audit.hibernate.process.EntityProcess;
import com.calnelor.action.trail.core.annotation.Trail;
import com.calnelor.action.trail.core.domain.MetricEvent;
import com.calnelor.action.trail.core.domain.Operator;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.config.ActionTrailConfig;
import com.calnelor.action.trail.starter.context.SpringContextHolder;
import com.calnelor.action.trail.starter.core.ActionTrailConsumer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.persistence.Table;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.history.RevisionMetadata.RevisionType;

class EntityAuditRulesTest {

    /**
     * Has a table and no Trail annotation, so it is audited by default.
     */
    @Table(name = "audited")
    static class Audited {
    }

    /**
     * Has a table but opts out with enable false.
     */
    @Table(name = "opted_out")
    @Trail(enable = false)
    static class OptedOut {
    }

    /**
     * Lacks a Table annotation, and the listener is expected to skip it.
     */
    static class NoTable {
    }

    /**
     * Runs the listener once, with the trail enabled and account 99 excluded, for an insert of the
     * given entity with id 1 made by the given account.
     */
    static void listen(EntityProcess process, Object entity, Long accountId) {
        ActionTrailConfig config = new ActionTrailConfig();
        config.setEnable(true);
        config.setExcludeAccountId(List.of(99L));
        TrailInfo trailInfo = new TrailInfo();
        Operator operator = new Operator();
        operator.setAccountId(accountId);
        trailInfo.setOperator(operator);
        // Only entity and id are set. The skipped cases must never reach EntityProcess, and the
        // mock ignores the rest.
        EntityAuditEvent auditEvent = EntityAuditEvent.builder().entity(entity).id(1L).build();
        new EntityAuditEventListener(process, config)
                .entityAuditListener(new EntityPostSaveEvent<>(RevisionType.INSERT, trailInfo, auditEvent));
    }

    @Test
    void listenerSkipsOptedOutEntitiesEntitiesWithoutTableAndExcludedAccounts() {
        EntityProcess skipped = mock(EntityProcess.class);
        listen(skipped, new OptedOut(), 21L);
        listen(skipped, new NoTable(), 21L);
        listen(skipped, new Audited(), 99L);
        // Opting out, a missing table and an excluded account each stop the event before
        // EntityProcess.
        verifyNoInteractions(skipped);

        EntityProcess process = mock(EntityProcess.class);
        listen(process, new Audited(), 21L);
        // The object type is the entity's simple class name, and the id 1L arrives as the string
        // "1".
        verify(process).call(any(), any(), eq(RevisionType.INSERT), eq("Audited"), eq("1"), any(), any(), any(), any());
    }

    /**
     * Runs propertyFilter for one property named p and returns what it added to a fresh
     * TrailEntity; null means nothing was added.
     */
    static List<TrailProperty> filter(RevisionType revisionType, Object old, Object state) {
        TrailEntity entity = new TrailEntity();
        new EntityProcess().propertyFilter("p", old, state, revisionType, entity);
        return entity.getProperties();
    }

    @Test
    void propertyFilterKeepsWhatEachRevisionTypeRecordsWithConvertedValues() {
        // An insert with a null value records nothing.
        assertThat(filter(RevisionType.INSERT, null, null)).isNull();
        // An insert records only the new value, converted to a string: 5L becomes "5".
        assertThat(filter(RevisionType.INSERT, null, 5L)).containsExactly(new TrailProperty("p", "5", null));
        assertThat(filter(RevisionType.DELETE, null, null)).containsExactly(new TrailProperty("p", null, null));
        // A delete records even null values and puts the deleted value on the old side. Booleans
        // become 1 or 0, so true gives 1.
        assertThat(filter(RevisionType.DELETE, null, true)).containsExactly(new TrailProperty("p", null, 1));
        // Updates compare numbers by value, so 1.50 against 1.50, and 5L against BigDecimal 5,
        // both count as unchanged.
        assertThat(filter(RevisionType.UPDATE, new BigDecimal("1.50"), new BigDecimal("1.50"))).isNull();
        assertThat(filter(RevisionType.UPDATE, 5L, new BigDecimal("5"))).isNull();
        // Old true and new false give a new value of 0 and an old value of 1.
        assertThat(filter(RevisionType.UPDATE, true, false)).containsExactly(new TrailProperty("p", 0, 1));
        // A change from null is kept, and the missing old value stays null.
        assertThat(filter(RevisionType.UPDATE, null, "x")).containsExactly(new TrailProperty("p", "x", null));
        // Dates are written as year-month-day hour:minute:second.
        Calendar date = new GregorianCalendar(2020, Calendar.JANUARY, 2, 3, 4, 5);
        assertThat(filter(RevisionType.UPDATE, null, date.getTime()))
                .containsExactly(new TrailProperty("p", "2020-01-02 03:04:05", null));
    }

    /**
     * Both middle and left read the left field, so both ids are expected to come from it.
     */
    @Trail(statusField = "status", relLeftField = "left", relRightField = "right", relMiddleField = "left")
    static class Related {
    }

    @Test
    void relFilterFillsRelationIdsAndTheStatusOnlyWhenItChanged() {
        List<MetricEvent> queued = new ArrayList<>();
        GenericApplicationContext context = new GenericApplicationContext();
        // Turns the trail on in the context's environment, ahead of every other property source.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("action.trail.enable", "true")));
        // The only ActionTrailConsumer bean adds to the list, so queued events can be counted
        // instead of sent.
        context.registerBean(ActionTrailConsumer.class, () -> queued::add);
        context.refresh();
        // Stores the context in SpringContextHolder's static field, where code that Spring does
        // not create can reach the consumer bean.
        new SpringContextHolder(context);
        Trail trail = Related.class.getAnnotation(Trail.class);
        String[] names = {"left", "right", "status"};
        Type[] types = {StandardBasicTypes.LONG, StandardBasicTypes.LONG, StandardBasicTypes.STRING};

        // State comes before old state here: left moves from 2 to 3 while the status stays NEW.
        new EntityProcess().call(trail, null, RevisionType.UPDATE, "Related", "1",
                new Object[] {3L, 4L, "NEW"}, new Object[] {2L, 4L, "NEW"}, names, types);
        // Only the status changes, from NEW to PAID.
        new EntityProcess().call(trail, null, RevisionType.UPDATE, "Related", "1",
                new Object[] {3L, 4L, "PAID"}, new Object[] {3L, 4L, "NEW"}, names, types);
        // Without a Trail annotation there are no field names to read.
        new EntityProcess().call(null, null, RevisionType.UPDATE, "Related", "1",
                new Object[] {3L, 4L, "PAID"}, new Object[] {3L, 4L, "NEW"}, names, types);

        assertThat(queued).hasSize(3);
        // Relation ids come from the new state as strings. The status is left out because it did
        // not change.
        assertThat(queued.get(0).getRelLeftId()).isEqualTo("3");
        assertThat(queued.get(0).getRelMiddleId()).isEqualTo("3");
        assertThat(queued.get(0).getRelRightId()).isEqualTo("4");
        assertThat(queued.get(0).getObjectStatus()).isNull();
        // The status appears only once it has changed, and it carries the new value.
        assertThat(queued.get(1).getObjectStatus()).isEqualTo("PAID");
        // With no annotation the event is still queued, but it has neither a status nor relation
        // ids.
        assertThat(queued.get(2).getObjectStatus()).isNull();
        assertThat(queued.get(2).getRelLeftId()).isNull();
    }
}
