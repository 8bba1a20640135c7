/*
 * A gateway filter that flags requests for action trailing by writing marker attributes into the
 * exchange for later consumers. Each request path, with every "/v2" removed, is first checked
 * against the configured exclude fragments, and a match passes the request on unmarked. Otherwise
 * the current user from UserInfoHolder is tested against the udConfig rules, and a match sets
 * NEED_ACTIONTRAIL and IS_UDCONFIG. Helper methods also match paths against service API resources
 * by pattern and HTTP method, and copy a matched resource's details into the attributes.
 */
package com.calnelor.action.test.filter;

import com.calnelor.action.test.config.ActionTrailConfig;
import com.calnelor.action.test.service.TenantService;
import com.calnelor.domain.resource.ServiceApiResourceDto;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Mono;

public class LocalFilter implements GlobalFilter, Ordered {
  private final Logger logger = LoggerFactory.getLogger(this.getClass());
  @Autowired
  TenantService tenantService;

  @Autowired
  ActionTrailConfig actionTrailConfig;

  @Override
  public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
    ServerHttpRequest request = exchange.getRequest();
    String requestPath = request.getURI().getPath();
    // replaceAll removes each occurrence, so "/a/v2/b" becomes "/a/b" before any matching.
    requestPath = requestPath.replaceAll("/v2","");
    Map<String, Object> attributes = exchange.getAttributes();
    request.getMethodValue();

    //判断exclude path
    for (String elem : actionTrailConfig.getExcludePathLike()) {
      // This is substring containment, not a prefix test: the fragment "health" skips
      // "/x/health/y".
      if (requestPath.contains(elem)) {
        return chain.filter(exchange);
      }
    }

    // A null user (anonymous request) matches no udConfig rule.
    IAuthorizedUser user = UserInfoHolder.get();
    //积木配置处行为审计通过UD配置方式过滤
    if (checkNeedTrailByUdconfig(user,requestPath,actionTrailConfig.getUdConfig(),1)) {
        // The rule check runs with a fixed route app id of 1, so this is reached only when a
        // matching rule has no app-id list or has "1" in it.
        attributes.put("NEED_ACTIONTRAIL","TRUE");
        attributes.put("IS_UDCONFIG","TRUE");
    }
    // Flagged or not, the request always continues down the chain, because the filter only marks
    // requests and never blocks them.
    return chain.filter(exchange);
  }


  /**
   * Stops at the first resource whose pattern and method match. Only when that resource is not
   * skip-check are its id, code, name and type copied, so a matching skipped resource also hides
   * any later match.
   */
  private void addActionTrailInfo(Map<String,Object> attributes, List<ServiceApiResourceDto> allCheckedPath, String checkPath,String methodValue) {
         for (ServiceApiResourceDto apiResource : allCheckedPath) {
            if (isMatchPath(checkPath,methodValue,apiResource)) {
              if (!apiResource.getSkipCheck()) {
                attributes.put("NEED_ACTIONTRAIL","TRUE");
                attributes.put("RESOURCE_ID",apiResource.getResourceId().toString());
                attributes.put("RESOURCE_CODE",apiResource.getResourceCode());
                attributes.put("RESOURCE_NAME",apiResource.getResourceName());
                attributes.put("RESOURCE_TYPE",apiResource.getResourceType().toString());
              }
              break;
            }
         }
  }

  /**
   * 校验该用户是否在需要审计的名单中
   * @param userInfo
   * @param path 接口地址
   * @param udConfig
   * @return true--需要审计操作，false--无需审计操作
   */
  public static boolean checkNeedTrailByUdconfig(IAuthorizedUser userInfo,String path,List<Map<String,String>> udConfig,Integer routeAppId) {
    // Rules are tried in list order, and the first rule whose identity fields all match and that
    // survives the app-id check decides the result.
    if (null == udConfig || udConfig.isEmpty() || null == userInfo) {
      return false;
    }
    for (Map<String,String> udConfigElem : udConfig) {
      String tenantId = udConfigElem.get("tenant-id");
      String userId = udConfigElem.get("user-id");
      String email = udConfigElem.get("email");
      String mobile = udConfigElem.get("mobile");
      // A rule that sets none of tenant-id, user-id, email or mobile is ignored, so no rule can
      // match every user.
      if (!StringUtils.isEmpty(tenantId) || !StringUtils.isEmpty(userId) || !StringUtils.isEmpty(email)
              || !StringUtils.isEmpty(mobile)) {
        String udAppIds = udConfigElem.get("app-id");
        String paths = udConfigElem.get("exclude-path-prefix");
        // Every identity field the rule sets must equal the user's value, and one mismatch moves
        // on to the next rule. For example, {tenant-id=5, user-id=u1} matches tenant 5 user u1 but
        // not tenant 5 user u2.
        if ((!StringUtils.isEmpty(tenantId) && !tenantId.equals(userInfo.getTenantId().toString())) ||
                (!StringUtils.isEmpty(userId) && !userId.equals(userInfo.getUsername())) ||
                (!StringUtils.isEmpty(email) && !email.equals(userInfo.getEmail())) ||
                (!StringUtils.isEmpty(mobile) && !mobile.equals(userInfo.getMobile()))) {
          continue;
        } else {
          // With neither app-id nor exclude prefixes set, the rule matches outright.
          if (StringUtils.isEmpty(paths) && StringUtils.isEmpty(udAppIds)) {
            return true;
          } else if (!StringUtils.isEmpty(udAppIds)) {
            // app-id is a comma list compared as exact strings without trimming, so "1,2" contains
            // "1" but "2, 1" contains only " 1".
            String[] appIds = udAppIds.split(",");
            //如果路由配置中appid和路由appid不同，直接进行下一个配置
            if (!Arrays.asList(appIds).contains(routeAppId.toString())) {
              continue;
            }
          }
          // A path under one of the rule's exclude prefixes is not trailed.
          if (!StringUtils.isEmpty(paths)) {
            String[] excludePathPrefix = paths.split(",");
            // Prefixes are not trimmed, and "/admin" excludes both "/admin/users" and
            // "/administrator".
            for (String pathPrefix : excludePathPrefix) {
              if (path.startsWith(pathPrefix)) {
                //如果用户配置了该路径无需审计
                return false;
              }
            }
          }
          // A rule that passes the app-id and prefix checks returns true, and later rules are not
          // consulted.
          return true;
        }
      }
    }
    // Reached when no rule's identity fields matched or each matching rule was skipped on app-id.
    return false;
  }

  /**
   * 判断是否路由是否匹配
   * @param path
   * @param requestMethod
   * @param apiResource
   * @return
   */
  public boolean isMatchPath(String path,String requestMethod,ServiceApiResourceDto apiResource) {
    // serviceApiUrl is parsed as a Spring path pattern, so "/users/{id}" matches "/users/7", and a
    // blank URL matches nothing.
    PathPatternParser pathPatternParser = new PathPatternParser();
    boolean matchPath = false;
    String serviceApiUrl = apiResource.getServiceApiUrl();
    if (StringUtils.isNotBlank(serviceApiUrl)) {
      matchPath = pathPatternParser.parse(serviceApiUrl).matches(PathContainer.parsePath(path));
    }
    //如果resource配置了请求方式的话，也需要判断请求方式是否和当前请求匹配
    matchPath = matchPath && (apiResource.getRequestMethod() == null || org.apache.commons.lang3.StringUtils
            .equals(requestMethod, apiResource.getRequestMethod().name()));
    return matchPath;
  }

  @Override
  public int getOrder() {
    // Global filters run in ascending order value, and 0 places this filter among them by that
    // order.
    return 0;
  }
}
