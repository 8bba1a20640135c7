package com.calnelor.feign.global.resource;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.domain.resource.ServiceApiResourceDto;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Stand-in for the maker's Feign client of the tenant service's API resources; its url is the
 * setting calnelor.service-api.url, by default the trail server's (the stand-in serves both).
 */
@FeignClient(name = "service-api", url = "${calnelor.service-api.url:${action.trail.url}}")
public interface ServiceApiFeignClient {

    String CHECKED_PATH = "/api/global/v1/service-apis/checked";

    @GetMapping(CHECKED_PATH)
    ResponseEntity<List<ServiceApiResourceDto>> getAllCheckedPath();
}
