/*
 * Checks isStaticPage: known file suffixes and exact pass paths count as static.
 */
package com.calnelor.action.trail.servlet.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class StaticPageTest {

    @Test
    void staticSuffixesAndExactPassPathsAreStatic() {
        assertThat(ActionTrailInterceptor.isStaticPage("/app/logo.png")).isTrue();
        assertThat(ActionTrailInterceptor.isStaticPage("/index.html")).isTrue();
        assertThat(ActionTrailInterceptor.isStaticPage("/health")).isTrue();
        assertThat(ActionTrailInterceptor.isStaticPage("swagger-resources")).isTrue();
        // The suffix match is case-sensitive, so an upper-case PNG path is not static.
        assertThat(ActionTrailInterceptor.isStaticPage("/LOGO.PNG")).isFalse();
        // Pass paths must match exactly, so a prefix in front of /health makes the path dynamic.
        assertThat(ActionTrailInterceptor.isStaticPage("/app/health")).isFalse();
        assertThat(ActionTrailInterceptor.isStaticPage("/orders")).isFalse();
        // A blank path is not static.
        assertThat(ActionTrailInterceptor.isStaticPage(" ")).isFalse();
    }
}
