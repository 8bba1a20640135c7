/*
 * Exposes three tenant-scoped endpoints under {tenantId}/trail/v1/ that only print or log their
 * inputs and return "success", which makes them targets for exercising trail logging. The
 * class-level ActionTrailLog and the method-level ones all name tenantId as the resource id, which
 * is the same name as the path variable.
 */
package com.calnelor.action.test.core;

import com.calnelor.action.test.model.SaveActionRequest;
import com.calnelor.action.trail.annotation.ActionTrailLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"{tenantId}/trail/v1/"})
@ActionTrailLog(resourceId = "tenantId", resourceType = "行为审计", serviceName = "trail-app")
public class EventCtrlController {

    private static final Logger log = LoggerFactory.getLogger(EventCtrlController.class);

    // POST message takes userName as a query parameter and tenantId from the path. A request
    // without userName fails binding before the body runs, because @RequestParam is required by
    // default.
    @RequestMapping(value = "message", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.POST)
    @ActionTrailLog(resourceId = "tenantId", resourceType = "行为审计", serviceName = "trail-app")
    public String saveAction(@RequestParam String userName,
                           @PathVariable("tenantId")Long tenantId) {
        System.out.println("执行saveAction，用户名：" + userName + "，租户ID：" + tenantId);
        return "success";
    }

    // POST action-body has no method-level ActionTrailLog, so only the class-level one covers it.
    // pageSize is a required primitive int, so a request without it fails binding and never
    // receives zero.
    @RequestMapping(value = "action-body", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.POST)
    public String saveActionBody(@RequestBody SaveActionRequest request,
                             @PathVariable("tenantId")Long tenantId,
                             @RequestParam("pageSize")int pageSize) {
        System.out.println("执行saveAction，用户名：" + request.getUserName() + "，租户ID：" + tenantId);
        return "success";
    }

    // GET message shares its path with the POST handler above, and Spring tells the two apart by
    // HTTP method.
    @RequestMapping(value = "message", produces = {MediaType.APPLICATION_JSON_VALUE}, method = RequestMethod.GET)
    @ActionTrailLog(resourceId = "tenantId", resourceType = "行为审计", serviceName = "trail-app")
    public String query(@PathVariable("tenantId")Long tenantId) {
        log.info("执行query，用户名：，租户ID：" + tenantId);
        return "success";
    }
}
