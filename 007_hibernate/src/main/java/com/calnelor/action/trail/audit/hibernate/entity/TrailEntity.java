/*
 * Holds one audited entity change: its id, entity name and revision type, plus the list of
 * per-property changes that EntityProcess fills and then serializes to JSON as the message detail.
 */
package com.calnelor.action.trail.audit.hibernate.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrailEntity implements Serializable {
    /**
     * Appends one property change and ignores null, so callers can pass a case that produced
     * nothing. The list is created on the first add, so getProperties returns null until something
     * has been added.
     */
    public void addProperties(TrailProperty property) {
        if (null == property) {
            return;
        }
        if (properties == null) {
            properties = new ArrayList<>();
        }
        properties.add(property);
    }

    private String id;
    private String entityName;
    private String revisionType;
    private List<TrailProperty> properties;

    public String getId() {
        return this.id;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public String getRevisionType() {
        return this.revisionType;
    }

    public List<TrailProperty> getProperties() {
        return this.properties;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setRevisionType(String revisionType) {
        this.revisionType = revisionType;
    }

    public void setProperties(List<TrailProperty> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "TrailEntity(id=" + getId() +
                ", entityName=" + getEntityName() +
                ", revisionType=" + getRevisionType() +
                ", properties=" + getProperties() + ")";
    }
}
