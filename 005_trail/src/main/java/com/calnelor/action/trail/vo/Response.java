package com.calnelor.action.trail.vo;

import lombok.Data;

/**
 * Reply body of the trail server.
 */
@Data
public class Response {
    /**
     * Code and message exactly as the trail server returns them in its reply body.
     */
    private String code;
    private String message;
}
