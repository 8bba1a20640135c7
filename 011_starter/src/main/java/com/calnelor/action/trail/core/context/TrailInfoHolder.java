package com.calnelor.action.trail.core.context;

import com.calnelor.action.trail.core.domain.TrailInfo;

/**
 * The trail info of the request the current thread serves.
 */
public class TrailInfoHolder {
    /**
     * Bound to one thread: work on another thread sees null unless the info is put there too.
     */
    private static final ThreadLocal<TrailInfo> CONTEXT = new ThreadLocal<>();

    public static void put(TrailInfo trailInfo) {
        CONTEXT.set(trailInfo);
    }

    public static TrailInfo get() {
        return CONTEXT.get();
    }

    public static void clearContext() {
        // remove, rather than set(null), leaves pooled threads with no entry.
        CONTEXT.remove();
    }
}
