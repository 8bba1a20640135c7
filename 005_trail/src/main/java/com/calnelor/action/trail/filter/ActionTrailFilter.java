/*
 * Spring Cloud Gateway global filter that records a trail event for each request it sees. It
 * decodes the x-userinfo header into a session object, builds a MetricEvent from that session and
 * the request, and hands the event to HttpUtils with the configured URL and the tenant id. The
 * request always continues down the chain, whether or not recording succeeded.
 */
package com.calnelor.action.trail.filter;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.action.trail.util.HttpUrlSetting;
import com.calnelor.action.trail.util.HttpUtils;
import com.calnelor.action.trail.vo.MetricEvent;
import com.calnelor.action.trail.vo.UserSessionInfo;
import com.calnelor.tenantsecurity.utils.CompressionUtils;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class ActionTrailFilter implements GlobalFilter, Ordered {
    private static final Logger logger = LoggerFactory.getLogger(ActionTrailFilter.class);

    private static final String TOKEN_KEY = "x-userinfo";

    @Autowired
    private HttpUrlSetting httpUrlSetting;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Any exception from decoding, parsing, building or sending is caught and logged, so a
        // failure here never stops routing.
        try{

            ServerHttpRequest request = exchange.getRequest();
            String token = request.getHeaders().getFirst(TOKEN_KEY);
            String userInfoStr = CompressionUtils.decode(token);
            UserSessionInfo userInfo = JSONObject.parseObject(userInfoStr, UserSessionInfo.class);
            // sendSaveRequest only builds the event. The send happens two lines below.
            MetricEvent event  = sendSaveRequest(request, userInfo);

            Map<String, String> postParams = Maps.newHashMap();
            // The tenant id is passed as text through String.valueOf, and postParams is always
            // empty here.
            HttpUtils.sendSaveMessage(httpUrlSetting.getUrl(), String.valueOf(userInfo.getTenantId()), postParams, event);


        }catch (Exception e){
            logger.error("ActionTrailFilter error :", e);
        }

        return chain.filter(exchange);
    }

    // Builds the metric event from the request and the user's session info.
    public MetricEvent sendSaveRequest(ServerHttpRequest request, UserSessionInfo userInfo) {
        MetricEvent event = new MetricEvent();
        // copyProperties fills the properties whose names match. userId is set separately because
        // the session exposes it as id, and the setters below overwrite any copied values.
        BeanUtils.copyProperties(userInfo, event);

        String scheme = request.getURI().getScheme();
        String host = request.getHeaders().getFirst("HOST");
        String serviceName = request.getHeaders().getFirst("serviceName");
        // uri is the full request URI, while path holds only the path part.
        String uri = request.getURI().toString();
        String path = request.getPath().toString();

        event.setUserId(userInfo.getId());
        event.setEventId(UUID.randomUUID().toString());
        event.setScheme(scheme);
        event.setHost(host);
        event.setServiceName(serviceName);
        event.setEventCode("");
        event.setUri(uri);
        event.setPath(path);
        event.setEventTime(new Date());

        return event;
    }

    @Override
    public int getOrder() {
        // Ordered gives lower values higher precedence, so this filter runs after any filters with
        // order below 100.
        return 100;
    }
}
