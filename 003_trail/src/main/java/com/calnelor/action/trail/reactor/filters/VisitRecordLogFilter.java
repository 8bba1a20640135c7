/*
 * Records each matched request and its response through VisitRecordService, linking the two by a
 * random UUID that is also returned to the client in the requestId response header. The request is
 * saved before the chain runs. The response, with route id, routed flag and timing, is saved once
 * the chain finishes.
 */
package com.calnelor.action.trail.reactor.filters;

import com.calnelor.action.trail.service.VisitRecordService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Component
@Order(Ordered.LOWEST_PRECEDENCE-2)
public class VisitRecordLogFilter implements WebFilter {

    private static final Logger log = LoggerFactory.getLogger(VisitRecordLogFilter.class);

    @Resource
    private VisitRecordService visitRecordService;

    /**
     * Only the exact lowercase string true turns on recording for all paths.
     */
    @Value("${action.visitrecord.recordAll:false}")
    private String recordAll = "false";

    @Value("${action.visitrecord.recordPaths}")
    private List<String> recordPaths = new ArrayList<>();

    @Override
    public Mono<Void> filter(ServerWebExchange serverWebExchange, WebFilterChain webFilterChain) {
        log.info("开始VisitRecordLogFilter");
        String requestId = UUID.randomUUID().toString();

        final Date beginTime = new Date();
        String path = serverWebExchange.getRequest().getURI().getPath();
        boolean needRecord = isNeedRecord(path);
        log.info("needRecord==={}",needRecord);
        if (needRecord) {
            serverWebExchange.getResponse().getHeaders().set("requestId", requestId);
            visitRecordService.saveRequest(requestId, beginTime, serverWebExchange.getRequest());
        }
        // doFinally runs on completion, error or cancellation, so every recorded request gets a
        // response record whatever the outcome.
        return webFilterChain.filter(serverWebExchange)
                .doFinally(signalType -> {
                    log.info("结束VisitRecordLogFilter");
                    if (needRecord) {
                        final Date endTime = new Date();
                        long cost = endTime.getTime() - beginTime.getTime();
                        // Stays no_route when no gateway route was matched for the exchange.
                        String routeId = "no_route";
                        boolean alreadyRouted = ServerWebExchangeUtils.isAlreadyRouted(serverWebExchange);
                        Route route = serverWebExchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
                        if (route != null) {
                            routeId = route.getId();
                        }
                        if (needRecord) {
                            visitRecordService.saveResponse(requestId, routeId, String.valueOf(alreadyRouted), beginTime,endTime,serverWebExchange);
                        }
                    }
                });
    }

    /**
     * Example: with recordPaths [/api/user], the path /v1/api/users/1 matches because it contains
     * that fragment; an empty list records nothing unless recordAll is true.
     */
    private boolean isNeedRecord(String path) {
        if (StringUtils.equals("true", recordAll)) {
            return true;
        }
        if (!CollectionUtils.isEmpty(recordPaths)) {
            return recordPaths.stream().anyMatch(recordPath -> path.contains(recordPath));
        } else {
            return false;
        }
    }

}
