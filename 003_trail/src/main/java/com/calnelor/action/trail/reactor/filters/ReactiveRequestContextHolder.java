package com.calnelor.action.trail.reactor.filters;

import org.springframework.http.server.reactive.ServerHttpRequest;

import reactor.core.publisher.Mono;

/**
 * Gives the request kept in the Reactor context under ServerHttpRequest.class, where a subscriber
 * has put one.
 */
public class ReactiveRequestContextHolder {

    public static Mono<ServerHttpRequest> getRequest() {
        // Gives an empty Mono, not an error, when no request is in the context. It is resolved at
        // subscription.
        return Mono.deferContextual(context -> Mono.justOrEmpty(context.getOrEmpty(ServerHttpRequest.class)));
    }
}
