package com.calnelor.action.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.action.test.filter.LocalFilter;
import com.calnelor.action.test.utils.UrlUtils;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Checks the udconfig rules and URL helpers directly, without a Spring context.
 */
class RulesTest {

    static AuthorizedUser alice() {
        AuthorizedUser user = new AuthorizedUser();
        user.setUsername("alice");
        user.setTenantId(7L);
        user.setEmail("a@example.com");
        return user;
    }

    /**
     * Checks one rule for Alice on /orders/1, with a route app id of 1.
     */
    static boolean check(Map<String, String> rule) {
        return LocalFilter.checkNeedTrailByUdconfig(alice(), "/orders/1", List.of(rule), 1);
    }

    @Test
    void udConfigRulesMatchOnEveryIdentityFieldAndTheRoutesAppId() {
        // With no rules, or an empty list, nothing is trailed.
        assertThat(LocalFilter.checkNeedTrailByUdconfig(alice(), "/orders/1", null, 1)).isFalse();
        assertThat(LocalFilter.checkNeedTrailByUdconfig(alice(), "/orders/1", Collections.emptyList(), 1)).isFalse();
        // Every key in a rule must match. app-id is a comma list that must hold the route's id. A
        // rule with only app-id, or with a field the user lacks, fails. Any exclude-path-prefix
        // that the path starts with rejects the rule.
        assertThat(check(Map.of("tenant-id", "7"))).isTrue();
        assertThat(check(Map.of("tenant-id", "7", "app-id", "2,1"))).isTrue();
        assertThat(check(Map.of("tenant-id", "7", "app-id", "2"))).isFalse();
        assertThat(check(Map.of("tenant-id", "8"))).isFalse();
        assertThat(check(Map.of("tenant-id", "7", "user-id", "bob"))).isFalse();
        assertThat(check(Map.of("user-id", "alice", "email", "a@example.com"))).isTrue();
        assertThat(check(Map.of("mobile", "123"))).isFalse();
        assertThat(check(Map.of("app-id", "1"))).isFalse();
        assertThat(check(Map.of("tenant-id", "7", "exclude-path-prefix", "/visit,/orders"))).isFalse();
        assertThat(check(Map.of("tenant-id", "7", "exclude-path-prefix", "/visit"))).isTrue();
        // With no user, a rule never matches.
        assertThat(LocalFilter.checkNeedTrailByUdconfig(null, "/orders/1", List.of(Map.of("tenant-id", "7")), 1)).isFalse();
    }

    @Test
    void urlUtilsSplitAndCheckUrls() {
        assertThat(UrlUtils.insureHttpHeader("host.example/a")).isEqualTo("http://host.example/a");
        assertThat(UrlUtils.insureHttpHeader("https://host.example")).isEqualTo("https://host.example");
        assertThat(UrlUtils.getPathUri("https://www.b.example:8443/sub/sub2/sub3")).isEqualTo("sub/sub2/sub3");
        assertThat(UrlUtils.getPathUri("www.b.example")).isEmpty();
        assertThat(UrlUtils.getHost("http://www.b.example:8443/sub")).isEqualTo("www.b.example");
        assertThat(UrlUtils.checkUrl("http://www.b.example/sub")).isTrue();
        assertThat(UrlUtils.checkUrl("http://bad host/sub")).isFalse();
        assertThat(UrlUtils.replacePathVariable("/file/{id}/1", Map.of("id", "42"))).isEqualTo("/file/42/1");
        assertThat(UrlUtils.replacePathVariable("/file/{id}", Collections.emptyMap())).isEqualTo("/file/{id}");
    }
}
