/*
 * Finds a servlet request's client address, checking the proxy headers before the connection
 * itself.
 */
package com.calnelor.action.trail.core.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * The caller's address: the first X-Forwarded-For entry, else X-Real-IP, else the peer address.
 */
public class IpUtils {

    public static String getIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        // Blank headers are skipped, and so is the literal unknown in any letter case.
        if (StringUtils.isNotBlank(forwarded) && !"unknown".equalsIgnoreCase(forwarded)) {
            // Keeps only the first comma-separated entry, trimmed: "a, b" gives "a".
            return forwarded.split(",")[0].trim();
        }
        String realIp = request.getHeader("X-Real-IP");
        if (StringUtils.isNotBlank(realIp) && !"unknown".equalsIgnoreCase(realIp)) {
            return realIp;
        }
        return request.getRemoteAddr();
    }
}
