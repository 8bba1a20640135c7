/*
 * Tests how GlobalRequestBodyAdviceAdapter fills TrailInfoHolder. The helper read builds a POST
 * mock request with the given query string, passes the body to afterBodyRead and returns whatever
 * the holder then holds. The AfterEach hook clears the holder, so a TrailInfo stored by one test
 * is never seen by the next.
 */
package com.calnelor.action.trail.starter.advice;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.action.trail.core.context.TrailInfoHolder;
import com.calnelor.action.trail.core.domain.TrailInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

class RequestBodyAdviceTest {

    @AfterEach
    void clear() {
        TrailInfoHolder.clearContext();
    }

    static TrailInfo read(String query, Object body) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/x");
        request.setQueryString(query);
        // The four nulls show that afterBodyRead needs only the body and the request given to the
        // constructor to build the trail entry.
        new GlobalRequestBodyAdviceAdapter(request).afterBodyRead(body, null, null, null, null);
        return TrailInfoHolder.get();
    }

    @Test
    void passwordsInQueryAndJsonBodyAreReplacedByTheirLength() {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("user", "a");
        body.put("password", "ab\"c");
        TrailInfo info = read("user=a&password=xy;b=1", body);
        // Worked example: the query value "xy" becomes pwdlength=2, the untouched ";b=1" keeps its
        // place, and a ";" is appended. The body password ab"c has 4 characters but is counted as
        // 5, so the length is taken after JSON escaping adds a backslash.
        assertThat(info.getParams()).isEqualTo("user=a&pwdlength=2;b=1;");
        assertThat(info.getRequestBody()).isEqualTo("{\"user\":\"a\",\"pwdlength\":5}");

        // A bare "password" with no "=" gives pwdlength=0, and "newpassword" keeps its value, so
        // only the exact key is masked.
        assertThat(read("password&newpassword=z", Map.of("k", "v")).getParams()).isEqualTo("pwdlength=0&newpassword=z;");
        // When nothing is masked, the query comes back unchanged with no trailing ";".
        assertThat(read("a=1", Map.of("k", "v")).getParams()).isEqualTo("a=1");
    }

    @Test
    void queryAloneIsNotStoredAndBodiesFromTheLimitOnAreNotSupported() {
        // A null body stores nothing, even when the request has a query.
        assertThat(read("a=1", null)).isNull();

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/x");
        GlobalRequestBodyAdviceAdapter adapter = new GlobalRequestBodyAdviceAdapter(request);
        // With the limit set to 10, a 9-byte body is supported and a 10-byte body is not, so a
        // body must be strictly shorter than the limit.
        ReflectionTestUtils.setField(adapter, "requestBodyMaxLength", 10L);
        request.setContent(new byte[9]);
        assertThat(adapter.supports(null, null, null)).isTrue();
        request.setContent(new byte[10]);
        assertThat(adapter.supports(null, null, null)).isFalse();
    }
}
