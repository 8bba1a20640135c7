package com.calnelor.action.trail.config;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import com.calnelor.action.trail.service.PushDataToKafakaService;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

class ActionTrailInterceptorTest {

    @Test
    void nonControllerHandlerIsLeftAlone() throws Exception {
        PushDataToKafakaService push = mock(PushDataToKafakaService.class);
        new ActionTrailInterceptor(push).afterCompletion(new MockHttpServletRequest("GET", "/logo.png"),
                new MockHttpServletResponse(), new ResourceHttpRequestHandler(), null);
        verifyNoInteractions(push);
    }
}
