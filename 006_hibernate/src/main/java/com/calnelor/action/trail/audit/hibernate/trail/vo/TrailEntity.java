/*
 * Serializable holder for one revision's record: entity id, entity name, revision type name, and
 * the changed fields that ActionTrailProcess serializes to JSON.
 */
package com.calnelor.action.trail.audit.hibernate.trail.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class TrailEntity implements Serializable {

    private String id;

    /**
     *  实体名
     */
    private String entityName;

    /**
     * 修改类型 INSERT UPDATE DELETE
     */
    private String revisionType;
    /**
     * 字段信息
     */
    private List<TrailProperty> properties;

}
