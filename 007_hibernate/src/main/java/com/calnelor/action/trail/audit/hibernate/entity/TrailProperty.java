package com.calnelor.action.trail.audit.hibernate.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One property of an audited entity: its name, its new value and its old value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrailProperty implements Serializable {
    private String name;
    /**
     * Values are stored as converted for the trail, e.g. 5L as "5" and booleans as 1 or 0.
     */
    private Object newValue;
    private Object oldValue;
}
