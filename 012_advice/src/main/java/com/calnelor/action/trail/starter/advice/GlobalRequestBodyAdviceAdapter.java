/*
 * Spring MVC body advice that records each converted request body, plus any query string, in the
 * thread's trail record and logs that record as JSON, with password values replaced by their
 * length. It is active only when action.trail.request-body.enable is true, and supports() further
 * limits it by content length. afterBodyRead hands the converted body to logRequest, which takes
 * the TrailInfo from TrailInfoHolder (or creates one), fills it, stores it back and logs it.
 */
package com.calnelor.action.trail.starter.advice;

import com.calnelor.action.trail.core.context.TrailInfoHolder;
import com.calnelor.action.trail.core.domain.TrailInfo;

import io.geewit.web.utils.JsonUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

@ControllerAdvice
@ConditionalOnProperty(name = "enable", prefix = "action.trail.request-body", havingValue = "true")
public class GlobalRequestBodyAdviceAdapter extends RequestBodyAdviceAdapter {

  private final static Logger log = LoggerFactory.getLogger(GlobalRequestBodyAdviceAdapter.class);
  private final HttpServletRequest httpServletRequest;
  private static final String PASSWORD = "password";
  /**
   * Matches a "password" key with a quoted string value, allowing escaped characters; group 1 is
   * the raw value, so {"password":"a\"b"} yields a\"b, length 4.
   */
  private static final Pattern JSON_PASSWORD_PATTERN =
      Pattern.compile("\"" + PASSWORD + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  /**
   * Byte limit for bodies the advice handles; defaults to 4096.
   */
  @Value("${action.trail.request-body.max.length:4096}")
  private long requestBodyMaxLength;

  public GlobalRequestBodyAdviceAdapter(HttpServletRequest httpServletRequest) {
    this.httpServletRequest = httpServletRequest;
  }

  @Override
  public boolean supports(
      MethodParameter methodParameter, Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
    // getContentLength returns -1 when the length is unknown, so such requests, chunked ones for
    // example, always pass this check.
    return httpServletRequest.getContentLength() < requestBodyMaxLength;
  }

  @Override
  public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
      Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
    return super.beforeBodyRead(inputMessage, parameter, targetType, converterType);
  }

  @Override
  public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
      Class<? extends HttpMessageConverter<?>> converterType) {
    try {
      // Logging failures are caught so the converted body still reaches the controller.
      logRequest(httpServletRequest, body);
    } catch (Exception exception) {
      log.error("error while logging request info:{}", exception.getMessage());
    }

    return super.afterBodyRead(body, inputMessage, parameter, targetType, converterType);
  }

  @Override
  public Object handleEmptyBody(Object body, HttpInputMessage inputMessage, MethodParameter parameter, Type targetType,
      Class<? extends HttpMessageConverter<?>> converterType) {
    return super.handleEmptyBody(body, inputMessage, parameter, targetType, converterType);
  }

  private void logRequest(HttpServletRequest request, Object body) {
    TrailInfo trailInfo = TrailInfoHolder.get();
    if(null==trailInfo){
      trailInfo = new TrailInfo();
    }
    try {
      String queryString = request.getQueryString();
      if (StringUtils.isNotBlank(request.getQueryString())) {
        queryString = filterSensitiveLog(queryString);
        trailInfo.setParams(queryString);
      }
      // The record is stored back and logged only when there is a body, so a newly created record
      // holding only params is dropped.
      if (body != null) {
        String requestBody = filterSensitiveBody(JsonUtils.toJson(body));
        trailInfo.setRequestBody(requestBody);
        TrailInfoHolder.put(trailInfo);
        log.info(JsonUtils.toJson(trailInfo));
      }
    } catch (Exception e) {
      log.error("requestBody-error", e);
    }

  }

  /**
   * Replaces the value of a "password" entry with its length ("pwdlength=n").
   */
  private String filterSensitiveLog(String source) {
    // A split pair needs two parts, key and value, to have a value to measure.
    int keyLength = 2;
    if (StringUtils.isBlank(source)) {
      return null;
    }
    if (!source.contains(PASSWORD)) {
      return source;
    }
    StringBuilder sb = new StringBuilder();
    // The lookbehind keeps each ';' or '&' at the end of its element: "a=1&password=abc" splits
    // into "a=1&" and "password=abc", giving "a=1&pwdlength=3;".
    String[] elements = source.split("(?<=[;&])");
    Arrays.stream(elements).forEach(element -> {
      // An element with no delimiter, the last one, gets ';' appended.
      String delimiter = ";";
      String item = element;
      if (element.endsWith(";") || element.endsWith("&")) {
        delimiter = element.substring(element.length() - 1);
        item = element.substring(0, element.length() - 1);
      }
      // The key must equal "password" exactly, so "xpassword=1" is kept as is; the contains check
      // above is only a shortcut.
      String[] kv = item.split("=");
      if (!kv[0].equals(PASSWORD)) {
        sb.append(item).append(delimiter);
      } else {
        sb.append("pwdlength").append("=");
        // "password" or "password=" splits into one part, since String.split drops trailing empty
        // strings, so the length is 0.
        if (kv.length < keyLength) {
          sb.append(0).append(delimiter);
        } else {
          if (StringUtils.isNotBlank(kv[1])) {
            sb.append(kv[1].length());
          } else {
            sb.append(0);
          }
          sb.append(delimiter);
        }

      }
    });
    return sb.toString();
  }

  /**
   * Replaces the value of a "password" field in a JSON body with its length ("pwdlength":n).
   */
  private String filterSensitiveBody(String json) {
    if (json == null || !json.contains(PASSWORD)) {
      return json;
    }
    Matcher matcher = JSON_PASSWORD_PATTERN.matcher(json);
    StringBuffer sb = new StringBuffer();
    // The whole key-value match is replaced, dropping any whitespace around the colon;
    // quoteReplacement keeps '$' or '\' in the text from being read as group references.
    while (matcher.find()) {
      matcher.appendReplacement(sb, Matcher.quoteReplacement("\"pwdlength\":" + matcher.group(1).length()));
    }
    matcher.appendTail(sb);
    return sb.toString();
  }

}
