/*
 * Payload of one Hibernate entity change: the entity, its id, and four parallel arrays of new
 * state, old state, property names and Hibernate types that share indexes.
 */
package com.calnelor.action.trail.audit.hibernate.event.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.type.Type;

@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@Builder
public class EntityAuditEvent {
    private Object entity;
    private Serializable id;
    private Object[] state;
    private Object[] oldState;
    private String[] propertyNames;
    private Type[] types;
}
