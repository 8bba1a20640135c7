/*
 * Serializable record of one audited change: the row id, entity class simple name, revision type
 * name and the changed properties, which EntityProcess fills and serializes to JSON.
 */
package com.calnelor.action.trail.audit.hibernate.entity;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 描述: Trail 实体
 *
 */
@Getter
@Setter
@ToString
public class TrailEntity implements Serializable {
    private String id;
    private String entityName;
    private String revisionType;
    private List<TrailProperty> properties;
}
