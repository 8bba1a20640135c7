/*
 * Reads a JWT's claims into a string map and checks tokens against an HMAC-SHA256 secret and a
 * fixed issuer. verifyToken(String) decodes the claims first, then verifies with the static
 * default secret set through setDefaultSecret. It returns the claims only if verification did not
 * throw. decodeToken logs any decoding failure and returns null rather than throwing.
 */
package com.calnelor.action.trail.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jwt 工具类
 */
public class JwtUtil {

    /**
     * Verification requires the token's iss claim to equal this value.
     */
    private static String ISSUER = "calnelor";

    /**
     * 默认的全局密钥,请通过{@link #setDefaultSecret(String)}设置
     */
    private static String defaultSecret;

    /**
     * 设置默认通用密钥
     *
     * @param defaultSecret 密钥
     */
    public static void setDefaultSecret(String defaultSecret) {
        JwtUtil.defaultSecret = defaultSecret;
    }

    /**
     * 校验token
     */
    public static Map<String, String> verifyToken(String token) {
        Map<String, String> claims = decodeToken(token);
        String secret = defaultSecret;
        verifyToken(secret, token);
        return claims;
    }

    private static final Logger logger = LoggerFactory.getLogger(JwtUtil.class);

    /**
     * 对Jwt token进行解码，获取签名中自定义的属性
     *
     * @param token Jwt token
     */
    public static Map<String, String> decodeToken(String token) throws TokenExpiredException {
        try {
            DecodedJWT decodedJWT = JWT.decode(token);
            return getStringMapFromClaim(token, decodedJWT);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        String message = "解析token失败";
        logger.error(message);
        return null;
    }

    private static Map<String, String> getStringMapFromClaim(String token, DecodedJWT decodedJWT) {
        Map<String, Claim> claims = decodedJWT.getClaims();
        // decodeToken catches this exception, so a token with no claims ends up as null there.
        if (claims.isEmpty()) {
            String message = "解析token失败";
            logger.error(message);
            throw new JWTDecodeException(message);
        }
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Claim> entry : claims.entrySet()) {
            if (entry.getKey() == null) {
                logger.warn("entry.getKey() == null");
                continue;
            }
            if (entry.getValue() == null) {
                logger.warn("entry.getValue() == null");
                continue;
            }
            // asString gives null for non-string claims, so numeric ones such as exp appear in the
            // map with null values.
            result.put(entry.getKey(), entry.getValue().asString());
        }
        return result;
    }

    /**
     * Jwt token校验
     *
     * @param secret 密钥
     * @param token Jwt token
     */
    public static void verifyToken(final String secret, String token) throws TokenExpiredException {
        try {
            // If no default secret was set, HMAC256 rejects the null secret and the last catch
            // wraps that in a RuntimeException.
            Algorithm algorithm = Algorithm.HMAC256(secret);
            JWTVerifier verifier = JWT.require(algorithm)
                    .withClaim("iss", ISSUER)
                    .build();
            verifier.verify(token);
        } catch (TokenExpiredException e) {
            logger.info("token过期");
            throw e;
        } catch (JWTVerificationException e) {
            logger.warn("token校验失败");
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("解析token失败", e);
        }

    }


}
