package com.calnelor.action.trail.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The trail server's url, from action.trail.url.
 */
@Component
public class HttpUrlSetting {

    /**
     * There is no default, so startup fails when action.trail.url is not set.
     */
    @Value("${action.trail.url}")
    private String url;

    public String getUrl() {
        return url;
    }
}
