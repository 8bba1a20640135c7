package com.calnelor.action.trail.service.impl;

import com.google.common.collect.Maps;
import com.calnelor.action.trail.service.PushDataToKafakaService;
import com.calnelor.action.trail.util.HttpUrlSetting;
import com.calnelor.action.trail.util.HttpUtils;
import com.calnelor.action.trail.vo.MetricEvent;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PushDataToKafakaServiceImpl implements PushDataToKafakaService {

    @Autowired
    private HttpUrlSetting httpUrlSetting;

    @Override
    public void push(MetricEvent metricEvent) {
        // Any failure is logged and swallowed, so callers never see an exception from pushing.
        try {
            // Always empty; the call still expects a parameter map.
            Map<String,String> postParams = Maps.newHashMap();
            // A null tenant id is sent as the text "null".
            HttpUtils.sendSaveMessage(httpUrlSetting.getUrl(), String.valueOf(metricEvent.getTenantId()),postParams,metricEvent);
        } catch (Exception e) {
            log.error("push data to kafaka error" ,e);
        }
    }
}
