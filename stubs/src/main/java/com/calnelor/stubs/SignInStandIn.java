package com.calnelor.stubs;

import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;

import io.geewit.web.utils.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.server.WebFilter;

/**
 * Sign-in stand-in, in place of the tenant-security library's: for each request it sets
 * UserInfoHolder from the userinfo header (UserType.USER.userinfoKey(): Base64 of zlib-deflated
 * user JSON) and clears it after. Auto-configured with a servlet filter or a WebFilter, for
 * whichever stack the host runs.
 */
@Configuration
public class SignInStandIn {
    private static final Logger log = LoggerFactory.getLogger(SignInStandIn.class);

    static IAuthorizedUser userFrom(String userinfo) {
        if (userinfo == null || userinfo.isEmpty()) {
            return null;
        }
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(userinfo)))) {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            in.transferTo(json);
            return JsonUtils.fromJson(json.toString(StandardCharsets.UTF_8), AuthorizedUser.class);
        } catch (IOException | IllegalArgumentException e) {
            log.warn("bad userinfo header: {}", e.getMessage());
            return null;
        }
    }

    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class Servlet {
        @Bean
        public OncePerRequestFilter signInStandInFilter() {
            return new OncePerRequestFilter() {
                @Override
                protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                                FilterChain chain) throws ServletException, IOException {
                    UserInfoHolder.put(userFrom(request.getHeader(UserType.USER.userinfoKey())));
                    try {
                        chain.doFilter(request, response);
                    } finally {
                        UserInfoHolder.put(null);
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    static class Reactive {
        @Bean
        @Order(Ordered.HIGHEST_PRECEDENCE)
        public WebFilter signInStandInWebFilter() {
            return (exchange, chain) -> {
                UserInfoHolder.put(userFrom(exchange.getRequest().getHeaders().getFirst(UserType.USER.userinfoKey())));
                return chain.filter(exchange).doFinally(signal -> UserInfoHolder.put(null));
            };
        }
    }
}
