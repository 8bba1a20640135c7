/*
 * Carries the four property names from a Trail annotation that relFilter matches to fill relation
 * ids and status.
 */
package com.calnelor.action.trail.audit.hibernate.process;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@ToString
public class RelFieldContext {
    private String relLeftField;
    private String relRightField;
    private String relMiddleField;
    private String statusField;
}
