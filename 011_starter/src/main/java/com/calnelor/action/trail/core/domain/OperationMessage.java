package com.calnelor.action.trail.core.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entity change: which object, what was done, its details, relation ids and status.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationMessage {
    /**
     * All fields are text, so ids and statuses are passed as strings, 42 as "42".
     */
    private String objectId;
    private String objectOperation;
    private String objectType;
    private String objectOperationDetail;
    private String relLeftId;
    private String relRightId;
    private String relMiddleId;
    private String objectStatus;
}
