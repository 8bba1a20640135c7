/*
 * Recovers the caller's session from a reactive HTTP request. It finds the raw token, verifies it
 * through JwtUtil, and takes the userinfo claim, which holds Base64 text of deflated JSON. That
 * claim is then inflated and mapped to UserSessionInfo. A missing, expired or rejected token ends
 * in null rather than an exception.
 */
package com.calnelor.action.trail.utils;

import com.auth0.jwt.exceptions.TokenExpiredException;
import com.calnelor.action.trail.vo.UserSessionInfo;
import com.calnelor.tenant.security.token.domain.UserType;

import io.geewit.web.utils.JsonUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public class TokenUtil {

    private static final Logger logger = LoggerFactory.getLogger(TokenUtil.class);

    public static UserSessionInfo getUserSessionInfo(ServerHttpRequest request) {

        String token = extractToken(request);

        if (StringUtils.isEmpty(token)) {
            return null;
        }

        // 从token里取所需要的用户信息
        String tkUserInfo = extractUserInfo(token);

        if (StringUtils.isEmpty(tkUserInfo)) {
            return null;
        }

        String userinfo = CompressionUtils.decode(tkUserInfo);

        return JsonUtils.fromJson(userinfo, UserSessionInfo.class);
    }

    public static String extractUserInfo(String token) {
        final String claimName = "userinfo";
        Map<String, String> claims = null;
        // A blank token skips verification and leaves claims null, so null is returned.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(token)) {
            try {
                claims = JwtUtil.verifyToken(token);
            } catch (TokenExpiredException e) {
                logger.info("ActionTrailFilter: token过期，请重新登录");
                return null;
            } catch (Exception e) {
                logger.info("ActionTrailFilter: token异常，请重新登录");
                return null;
            }
        }

        if (claims == null) {
            return null;
        }
        // Null when the token has no userinfo claim.
        return claims.get(claimName);
    }

    /**
     * Search order is the header under the USER token key, then a cookie of that name, then the
     * access_token query parameter, then a cookie under the APPID key. The first non-blank value
     * wins, and a null or blank value is returned if none is found.
     */
    public static String extractToken(ServerHttpRequest request) {
        String tokenKey = UserType.USER.tokenKey();
        String token = request.getHeaders().getFirst(tokenKey);
        if (org.apache.commons.lang3.StringUtils.isBlank(token)) {
            token = CookieUtils.getCookieValue(request, tokenKey);
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(token)) {
            MultiValueMap<String, String> params = request.getQueryParams();
            tokenKey = "access_token";
            token = params.getFirst(tokenKey);
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(token)) {
            tokenKey = UserType.APPID.tokenKey();
            token = CookieUtils.getCookieValue(request, tokenKey);
        }
        return token;
    }

}
