package com.calnelor.action.test.model;

import lombok.Data;

/**
 * JSON body of POST {tenantId}/trail/v1/action-body.
 */
@Data
public class SaveActionRequest {
    /**
     * Filled from the JSON key userName; a body without it leaves this null.
     */
    private String userName;
}
