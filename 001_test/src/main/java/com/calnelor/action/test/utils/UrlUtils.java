package com.calnelor.action.test.utils;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

public class UrlUtils {

    private static final Logger log = LoggerFactory.getLogger(UrlUtils.class);

    private static String HTTP_TAG = "://";
    private static String HTTP_HEADER = "http://";

    /**
     * 保证http头是按照标准header输入, 其他协议暂不处理
     */
    public static String insureHttpHeader(String url){
        int startIndex = url.indexOf(HTTP_TAG);
        if(startIndex < 0){
            url = HTTP_HEADER + url;
        }
        return url;
    }

    /**
     *  传入url, 格式为 :  https://www.b.example[:port]/sub/sub2/sub3
     *
     *  返回 uri 如 : sub/sub2/sub3
     */
    public static String getPathUri(String url){

        String pathPrefix = "";

        if(StringUtils.isBlank(url)){
            return pathPrefix;
        }

        int startIndex = url.indexOf(HTTP_TAG);
        if(startIndex >= 0){
            startIndex += HTTP_TAG.length();
        }
        else{
            startIndex = 0;
        }

        int pathPrefixIndex =  url.indexOf("/", startIndex);
        // A URL ending in its first slash, such as "a.example/", yields the empty string.
        if(pathPrefixIndex > 0 && (pathPrefixIndex + 1) < url.length()) {
            pathPrefix = url.substring(pathPrefixIndex + 1);
        }

        return pathPrefix;
    }

    public static String getHost(String url){
        String host = url;
        host = insureHttpHeader(host);
        // The host starts after the scheme's "://", whatever the scheme.
        int hostIndex = host.indexOf(HTTP_TAG) + HTTP_TAG.length();

        int pathPrefixIndex = host.indexOf("/", hostIndex);

        if(pathPrefixIndex > 0 && (pathPrefixIndex + 1) < host.length()) {
            host = host.substring(0, pathPrefixIndex);
        }

        // The path is cut before the port, so a colon inside the path is never taken as a port;
        // "a.example:8080/x" becomes "a.example:8080", then "a.example".
        pathPrefixIndex = host.indexOf(":", hostIndex);

        if(pathPrefixIndex > 0 && (pathPrefixIndex + 1) < host.length()) {
            host = host.substring(0, pathPrefixIndex);
        }

        host = host.substring(hostIndex);

        return host;
    }

    /**
     * 检测url是否有效
     */
    public static boolean checkUrl(String urlPara){

        String hostUrl = "";

        try {
            //获取httpURI
            String pathUri = getPathUri(urlPara);

            //获取http host
            String url = urlPara;

            if (StringUtils.isNotBlank(pathUri)) {
                url = url.replace("/" + pathUri, "");
            }

            hostUrl = url;

            URI uri = URI.create(hostUrl);

            // Rebuilding with a port forces a full URI round trip; any exception from create or
            // toUri falls to the catch and gives false, and the built URI is discarded.
            UriComponentsBuilder.fromUri(uri).port("8080").build(false).toUri();

            return true;
        }
        catch(Exception e){
            log.error("地址有误,urlPara==={},hostUrl=={}",  urlPara, hostUrl);
            return false;
        }
    }

    /**
     * 替换url / 目录变量, 如: url 为 /file/{id}/1, 将{}里面的值进行替换为map中的值
     */
    public static String replacePathVariable(String pathTemplate, Map<String, String> uriVariables){

        if(StringUtils.isBlank(pathTemplate)){
            return pathTemplate;
        }

        if(uriVariables.size() == 0){
            return pathTemplate;
        }

        UriTemplate uriTemplate = new UriTemplate(pathTemplate);
        //uriVariables里面存入前期获取的参数
        URI uri = uriTemplate.expand(uriVariables);

        // With id=7, "/file/{id}/1" gives "/file/7/1", taken as the raw, still-encoded path.
        return uri.getRawPath();

    }

}
