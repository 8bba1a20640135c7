/*
 * Checks that preHandle lets a request through when its handler is a plain view controller instead
 * of a controller method.
 */
package com.calnelor.action.trail.server.interceptor;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.mvc.ParameterizableViewController;

class ActionTrailInterceptorTest {

    @Test
    void aViewControllerRequestGoesOn() throws Exception {
        assertThat(new ActionTrailInterceptor().preHandle(new MockHttpServletRequest("GET", "/home"),
                new MockHttpServletResponse(), new ParameterizableViewController())).isTrue();
    }
}
