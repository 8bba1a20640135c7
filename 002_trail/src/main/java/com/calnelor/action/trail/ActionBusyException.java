/*
 * Unchecked exception that the trail thread pool throws when it rejects a task.
 */
package com.calnelor.action.trail;

public class ActionBusyException extends RuntimeException {

    public ActionBusyException() {
        super();
    }

    public ActionBusyException(String message) {
        super(message);
    }
}
