package com.calnelor.action.trail.reactor.filters;

import lombok.Data;

/**
 * The request body a filter has cached on the exchange, under the attribute cacheGatewayContext.
 */
@Data
public class GatewayContext {
    /**
     * Null until a filter has cached the body, which is kept as text.
     */
    private String cacheBody;
}
