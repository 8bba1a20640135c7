/*
 * Collects audit data for each gateway exchange after the downstream chain completes and enqueues
 * it for ActionTrailAsync. The start time is stored as an exchange attribute before the chain
 * runs. The completion callback reads that time back, together with flags and resource fields that
 * other filters put into the exchange attributes. Only exchanges flagged NEED_ACTIONTRAIL are
 * queued.
 */
package com.calnelor.action.trail.reactor.filters;

import com.calnelor.action.trail.vo.EventExtendInfo;
import com.calnelor.action.trail.vo.QueueElem;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class ActionTrailFilter implements GlobalFilter, Ordered {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    ActionTrailAsync trailAsync;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Stored on the exchange so the completion callback can compute the elapsed time.
        exchange.getAttributes().put("begin_time", new Date());
        // then runs the callback only when the chain completes normally; an error signal skips it,
        // so failed exchanges are not queued.
        return chain.filter(exchange).then(Mono.fromRunnable(() -> {
            Map<String, Object> attributes = exchange.getAttributes();
            String needActiontrail = (String)attributes.get("NEED_ACTIONTRAIL");
            // The flag must be exactly the string TRUE; any other value or a missing attribute
            // skips the trail.
            if(StringUtils.isEmpty(needActiontrail) || !needActiontrail.equals("TRUE")) {
                return;
            }

            Route gatewayRoute = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
            ServerHttpRequest request = exchange.getRequest();
            String realIp = getRealRemoteIp(request);

            EventExtendInfo eventExtendInfo = new EventExtendInfo();
            eventExtendInfo.setRealRemoteIp(realIp);
            // The request body comes from a context cached under cacheGatewayContext; without that
            // context the body is not set.
            GatewayContext gatewayContext = exchange.getAttribute("cacheGatewayContext");
            if (null != gatewayContext) {
                eventExtendInfo.setRequestBody(gatewayContext.getCacheBody());
            }

            String isUdconfig = (String)attributes.get("IS_UDCONFIG");
            if(!StringUtils.isEmpty(isUdconfig) && isUdconfig.equals("TRUE")){
                eventExtendInfo.setUdConfig(true);
            }
            else {
                eventExtendInfo.setResourceId((String) attributes.get("RESOURCE_ID"));
                eventExtendInfo.setResourceCode((String) attributes.get("RESOURCE_CODE"));
                eventExtendInfo.setResourceName((String) attributes.get("RESOURCE_NAME"));
                eventExtendInfo.setResourceType((String) attributes.get("RESOURCE_TYPE"));
                eventExtendInfo.setUdConfig(false);
            }
            Date beginTime = (Date)attributes.get("begin_time");

            // Milliseconds from begin_time to now, e.g. a start at 1000 and an end at 1250 gives
            // 250.
            Long costTime = System.currentTimeMillis()-beginTime.getTime();
            eventExtendInfo.setCostTime(costTime);

            String clientTrail = (String)attributes.get("CLIENT_TRAIL");
            //for client enqueue
            if("TRUE".equals(clientTrail)){
                eventExtendInfo.setClientId((String)attributes.get("CLIENT_ID"));
                eventExtendInfo.setTenantId((String)attributes.get("TENANT_ID"));
                eventExtendInfo.setTenantName((String)attributes.get("TENANT_NAME"));
                eventExtendInfo.setResponseStatus(exchange.getResponse().getStatusCode().value());
            }

            if(!enqueue(gatewayRoute, request, eventExtendInfo)){
                logger.info("Failed to Enqueue ActionTrail. Route = {}.", gatewayRoute);
            }
            else {
                logger.info("Enqueue ActionTrail Success. Route = {}", gatewayRoute);
            }
        }));
    }

    public boolean enqueue(Route gatewayRoute, ServerHttpRequest request,  EventExtendInfo eventExtendInfo){
        return trailAsync.enqueue(new QueueElem(gatewayRoute, request, eventExtendInfo));
    }

    public String getRealRemoteIp(ServerHttpRequest request) {
        String ip = request.getHeaders().getFirst("X-Forwarded-For");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddress().getHostString();
        } else {
            String[] splitIps = ip.split(",");
            ip = splitIps[splitIps.length-1];
        }
        return ip;
    }

    /**
     * Twelve below LOWEST_PRECEDENCE, so this filter runs ahead of global filters with larger
     * order values.
     */
    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE - 12;
    }
}
