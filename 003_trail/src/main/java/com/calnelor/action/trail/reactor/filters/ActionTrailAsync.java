/*
 * Buffers gateway exchanges in an in-memory queue and turns them into MetricEvent batches for
 * ActionTrailService.saveActions on one background loop. Filters call enqueue from request
 * threads. pollQueueAndSave blocks until the first element arrives, then drains more without
 * waiting until the batch reaches queueSize or the queue is empty. generateMetricEvent converts
 * each element: it reads the user from a compressed, Base64-encoded header and copies the fields
 * the filter stored in EventExtendInfo. trailUris is shared separately and guarded by a read-write
 * lock.
 */
package com.calnelor.action.trail.reactor.filters;

import com.calnelor.action.trail.config.MachineInfo;
import com.calnelor.action.trail.service.ActionTrailService;
import com.calnelor.action.trail.vo.EventExtendInfo;
import com.calnelor.action.trail.vo.MetricEvent;
import com.calnelor.action.trail.vo.QueueElem;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;

import io.geewit.web.utils.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.InflaterInputStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

@Service
public class ActionTrailAsync {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Key set whose values are always 1; setTrailUris replaces it wholesale under trailUrisLock.
     */
    private Map<String, Integer> trailUris = new HashMap<String, Integer>();

    private ReadWriteLock trailUrisLock = new ReentrantReadWriteLock();

    @Autowired
    private ActionTrailService actionTrailService;

    @Autowired
    private MachineInfo machineInfo;

    /**
     * Largest number of events saved in one call, and also the initial capacity of the batch list;
     * defaults to 1024.
     */
    @Value("${action.trail.queue-size:1024}")
    private int queueSize;

    @Value("${action.trail.url}")
    private String url;

    @Value("${spring.application.name:}")
    private String serviceName;

    /**
     * Created without a capacity, so its bound is Integer.MAX_VALUE; add fails, by throwing
     * IllegalStateException, only once that many elements are waiting.
     */
    private BlockingQueue<QueueElem> actionsQueue = new LinkedBlockingDeque<QueueElem>();

    /**
     * Returns true when the element is stored, because add throws instead of returning false.
     */
    public boolean enqueue(QueueElem elem) {
        return actionsQueue.add(elem);
    }

    /**
     * Joins method and path with four plus signs, e.g. GET and /orders gives GET++++/orders.
     */
    public String uriFormatter(String method, String path) {
        StringBuffer sb = new StringBuffer();
        sb.append(method);
        sb.append("++++");
        sb.append(path);
        return sb.toString();
    }

    /**
     * Clears and refills the map under the write lock so no reader sees a half-built set;
     * duplicate entries in uris collapse to one key.
     */
    public void setTrailUris(List<String> uris) {
        Lock writeLock = trailUrisLock.writeLock();
        writeLock.lock();
        try {
            trailUris.clear();
            for (String elem : uris) {
                trailUris.put(elem, 1);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Runs on the calling thread and returns only when interrupted; the batch list is reused and
     * cleared at the start of each round.
     */
    public void pollQueueAndSave() {

        List<MetricEvent> events = new ArrayList<MetricEvent>(queueSize);
        while(true){
            events.clear();
            // 使用take()阻塞等待，一直等到一个对象被加入进来然后take()才会返回
            try {
                // Blocks until an element exists, so an idle queue costs no CPU.
                QueueElem elem = actionsQueue.take();
                // check As needed
                if(!checkNeedTrail(elem.getRequest()) ) {
                    continue;
                }
                // An exception here goes to the outer catch, which logs it and starts a new round;
                // only this element is dropped, since the batch is still empty.
                MetricEvent me = generateMetricEvent(elem);
                if (me!=null) {
                    events.add(me);
                }
            // 获取接下来设定的队列大小条数据
                while (true) {
                    // Only converted, non-null events count toward the limit; e.g. with queueSize
                    // 1024 the round ends after 1024 events or at the first empty poll, whichever
                    // comes first.
                    if (events.size() >= queueSize) {
                        break;
                    }
                // poll就是从队列里面移除一个元素（对象），如果队列空了，poll会返回null
                    elem = actionsQueue.poll();
                    if (elem == null) {
                        // poll返回null说明当前没有新数据，队列空了
                        break;
                    }
                    if(!checkNeedTrail(elem.getRequest())){
                        continue;
                    }
                    // A bad request is skipped alone; the events already in the batch are still saved.
                    try {
                        me = generateMetricEvent(elem);
                    } catch (Exception e) {
                        logger.error("Skipped a queued request that could not be read.", e);
                        continue;
                    }
                    if(me!=null) {
                        events.add(me);
                    }
                }
                if(!events.isEmpty()) {
                    // Any exception from saveActions reaches the generic catch below; the batch is
                    // not retried and the loop continues.
                    actionTrailService.saveActions(events);
                }
            } catch (InterruptedException e) {
                logger.warn("Exception occured while polling from source file.", e);
                // Restores the interrupt flag before returning so the executor thread can see it.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                logger.error("Unknown Exception in pollQueueAndSave.", e);
            }
        }
    }

    /**
     * Accepts every request; the parameter is not read, so no element is skipped by this check.
     */
    private boolean checkNeedTrail(ServerHttpRequest request){
        return true;
    }

    /**
     * Returns null when the request has neither a decoded user nor a non-blank client id, and the
     * caller then leaves it out of the batch.
     */
    private MetricEvent generateMetricEvent(QueueElem queueElem){
        logger.debug("generateMetricEvent. Path = {}", queueElem.getRequest().getURI().getPath());

        ServerHttpRequest request = queueElem.getRequest();
        Route gatewayRoute = queueElem.getGatewayRoute();
        EventExtendInfo eventExtendInfo = queueElem.getEventExtendInfo();

        // The header named by UserType.USER.userinfoKey() carries JSON that was deflated and
        // Base64-encoded; decode reverses both steps.
        String userinfo = request.getHeaders().getFirst(UserType.USER.userinfoKey());
        IAuthorizedUser user = null;
        if (StringUtils.isNotBlank(userinfo)) {
            user = JsonUtils.fromJson(decode(userinfo), AuthorizedUser.class);
        }

        if(user == null && StringUtils.isBlank(eventExtendInfo.getClientId())){
            //既非user也非client管理
            return null;
        }
        URI uri = gatewayRoute.getUri();

        HttpMethod method = request.getMethod();
        String traceId = request.getHeaders().getFirst("T_TRACE_ID");

        // A tenant id that is not a decimal long makes Long.parseLong throw NumberFormatException.
        // The route's target URI goes to the builder, the HTTP method name fills both httpMethod
        // and eventType, and the T_TRACE_ID header becomes the event id.
        MetricEvent metricEvent = new MetricEvent.Builder().uri(uri)
                .tenantId(
                        eventExtendInfo.getTenantId() == null ? null : Long.parseLong(eventExtendInfo.getTenantId())
                )
                .tenantName(eventExtendInfo.getTenantName())
                .userInfo(user)
                .clientId(eventExtendInfo.getClientId())
                .costTime(eventExtendInfo.getCostTime())
                .responseStatus(eventExtendInfo.getResponseStatus())
                .httpMethod(method.name())
                .eventId(traceId)
                .eventType(method.name())
                .build();
        metricEvent.setPath(request.getPath().value());
        // Records the incoming request's full URI as a string, alongside the route target given to
        // the builder.
        metricEvent.setUri(request.getURI().toString());
        metricEvent.setIp(eventExtendInfo.getRealRemoteIp());
        metricEvent.setRequestBody(eventExtendInfo.getRequestBody());
        metricEvent.setServiceName(this.serviceName);
        // Machine and resource fields are filled only when the filter did not mark the exchange as
        // IS_UDCONFIG.
        if(!eventExtendInfo.isUdConfig()) {
            metricEvent.setMachineHostName(machineInfo.getHostName());
            metricEvent.setMachineIp(machineInfo.getIp());
            metricEvent.setResourceId(eventExtendInfo.getResourceId());
            metricEvent.setResourceCode(eventExtendInfo.getResourceCode());
            metricEvent.setResourceName(eventExtendInfo.getResourceName());
            metricEvent.setResourceType(eventExtendInfo.getResourceType());
        }
        return metricEvent;
    }

    /**
     * Invalid Base64 throws from decodeFromString, which sits outside the try; any failure while
     * inflating yields null.
     */
    public static String decode(String base64) {
        byte[] compressed = Base64Utils.decodeFromString(base64);
        try {
            byte[] uncompressed = uncompress(compressed);
            return new String(uncompressed, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Inflates zlib-format data, the format InflaterInputStream reads with its default Inflater,
     * copying 1024 bytes at a time until read returns -1.
     */
    public static byte[] uncompress(byte[] value) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(value);
        try (InflaterInputStream iis = new InflaterInputStream(bais)) {
            byte[] buf = new byte[1024];
            int c;
            while ((c = iis.read(buf)) != -1) {
                baos.write(buf, 0, c);
            }
        }
        baos.flush();
        return baos.toByteArray();
    }
}
