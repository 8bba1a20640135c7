package com.calnelor.domain.resource;

import lombok.Data;
import org.springframework.http.HttpMethod;

/**
 * Stand-in for the maker's API resource record, as the tenant service serves it.
 */
@Data
public class ServiceApiResourceDto {
    private Long resourceId;
    private String resourceCode;
    private String resourceName;
    private Integer resourceType;
    private String serviceApiUrl;
    private HttpMethod requestMethod;
    private Boolean skipCheck;
}
