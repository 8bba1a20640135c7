package com.calnelor.action.trail.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import com.calnelor.action.trail.service.PushDataToKafakaService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

class ActionTrailInterceptorTest {

    @Test
    void nonControllerHandlerIsLeftAlone() throws Exception {
        // A static resource handler is not a controller method, so nothing may be pushed.
        PushDataToKafakaService push = mock(PushDataToKafakaService.class);
        new ActionTrailInterceptor(push).afterCompletion(new MockHttpServletRequest("GET", "/logo.png"),
                new MockHttpServletResponse(), new ResourceHttpRequestHandler(), null);
        verifyNoInteractions(push);
    }

    @Test
    void theApplicationsOwnPusherIsTheOneTheInterceptorUses() {
        // When the application defines its own PushDataToKafakaService bean, the interceptor must
        // hold that same bean.
        new ApplicationContextRunner().withUserConfiguration(OwnPusher.class, ActionTrailAutoConfiguration.class)
                .run(context -> assertThat(context.getBean(ActionTrailInterceptor.class))
                        .hasFieldOrPropertyWithValue("pushDataToKafakaService", context.getBean(PushDataToKafakaService.class)));
    }

    /**
     * A plain class used as user configuration, which supplies a mock pusher.
     */
    static class OwnPusher {
        @Bean
        PushDataToKafakaService ownPusher() {
            return mock(PushDataToKafakaService.class);
        }
    }
}
