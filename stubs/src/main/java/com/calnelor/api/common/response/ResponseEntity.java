package com.calnelor.api.common.response;

import lombok.Data;

/**
 * Stand-in for the maker's common reply body: only its result is read.
 */
@Data
public class ResponseEntity<T> {
    private T result;
}
