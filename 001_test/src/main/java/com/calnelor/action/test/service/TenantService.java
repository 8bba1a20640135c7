/*
 * Wraps the Feign client that fetches the service API resources to check, and returns the result
 * list taken from its response.
 */
package com.calnelor.action.test.service;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.domain.resource.ServiceApiResourceDto;
import com.calnelor.feign.global.resource.ServiceApiFeignClient;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantService {

  @Autowired
  private ServiceApiFeignClient serviceApiFeignClient;


  /**
   * Passes the response's result through unchanged, so an empty or null result reaches the caller
   * as it is.
   */
  public List<ServiceApiResourceDto> getAllCheckedPath() {
    ResponseEntity<List<ServiceApiResourceDto>> res = serviceApiFeignClient.getAllCheckedPath();
    return res.getResult();
  }

}
