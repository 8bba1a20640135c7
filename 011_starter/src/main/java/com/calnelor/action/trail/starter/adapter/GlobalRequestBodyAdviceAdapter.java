/*
 * Records the query string and each deserialized request body into the TrailInfo kept by
 * TrailInfoHolder, with any password value in the query string replaced by its length. Spring MVC
 * calls afterBodyRead after a converter has read a @RequestBody argument. That call hands off to
 * logRequest, which fills the holder's TrailInfo (or a new one) and runs filterSensitiveLog on the
 * query string before storing it.
 */
package com.calnelor.action.trail.starter.adapter;

import com.calnelor.action.trail.core.context.TrailInfoHolder;
import com.calnelor.action.trail.core.domain.TrailInfo;

import io.geewit.web.utils.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

@Component
public class GlobalRequestBodyAdviceAdapter extends RequestBodyAdviceAdapter {
    private static final Logger log = LoggerFactory.getLogger(GlobalRequestBodyAdviceAdapter.class);

    private final HttpServletRequest httpServletRequest;

    public GlobalRequestBodyAdviceAdapter(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Returning true applies this advice to every @RequestBody parameter, whatever its target
        // type or converter.
        return true;
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        return super.beforeBodyRead(inputMessage, parameter, targetType, converterType);
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Any failure while recording is caught and only logged, so the body still reaches the
        // controller; the returned body is the one passed in.
        try {
            logRequest(httpServletRequest, body);
        } catch (Exception exception) {
            log.error("error while logging request info:{}", exception.getMessage());
        }
        return super.afterBodyRead(body, inputMessage, parameter, targetType, converterType);
    }

    @Override
    public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        return super.handleEmptyBody(body, inputMessage, parameter, targetType, converterType);
    }

    private void logRequest(HttpServletRequest request, Object body) {
        // Reuses the holder's current TrailInfo when present, so fields already set on it are
        // kept; otherwise a fresh one is started.
        TrailInfo trailInfo = TrailInfoHolder.get();
        if(null == trailInfo) {
            trailInfo = new TrailInfo();
        }

        String queryString = request.getQueryString();
        if (StringUtils.isNotBlank(request.getQueryString())) {
            queryString = filterSensitiveLog(queryString);
            trailInfo.setParams(queryString);
        }

        // The TrailInfo, including params set above, is only put into the holder when a body
        // exists; with a null body, a newly created instance is not stored.
        if (body != null) {
            String requestBody = JsonUtils.toJson(body);
            trailInfo.setRequestBody(requestBody);
            TrailInfoHolder.put(trailInfo);
        }

        if(log.isDebugEnabled()) {
            log.debug(JsonUtils.toJson(trailInfo));
        }
    }

    private static final String PASSWORD = "password";

    /**
     * Replaces the password value in the parameter string with its length.
     */
    private String filterSensitiveLog(String source) {
        // A password pair needs both a key and a value after splitting on '='; fewer parts is
        // reported as length 0.
        int keyLength = 2;
        if (StringUtils.isBlank(source)) {
            return null;
        } else if (!source.contains(PASSWORD)) {
            return source;
        } else {
            StringBuilder sb = new StringBuilder();
            // Example: 'user=a&password=abc' splits into 'user=a' and 'password=abc' and becomes
            // 'user=a;pwdlength=3;', since every separator turns into ';' and a trailing ';' is
            // added.
            String[] elements = source.split("[;&]");
            Arrays.stream(elements).forEach((item) -> {
                String[] kv = item.split("=");
                if (!kv[0].equals(PASSWORD)) {
                    sb.append(item).append(";");
                } else {
                    sb.append("pwdlength").append("=");
                    if (kv.length < keyLength) {
                        sb.append(0).append(";");
                    } else {
                        if (StringUtils.isNotBlank(kv[1])) {
                            // Only the text between the first and second '=' is counted, so
                            // 'password=a=b' gives length 1.
                            sb.append(kv[1].length());
                        } else {
                            sb.append(0);
                        }

                        sb.append(";");
                    }
                }

            });
            return sb.toString();
        }
    }
}
