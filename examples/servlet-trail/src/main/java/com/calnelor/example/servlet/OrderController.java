/*
 * An example endpoint that echoes the posted Order back. Its @ActionTrailLog takes the tenantId
 * path variable as the resource id, which the servlet tests expect to be sent as "[7]" for POST
 * /7/orders.
 */
package com.calnelor.example.servlet;

import com.calnelor.action.trail.annotation.ActionTrailLog;

import lombok.Data;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OrderController {

    @PostMapping("/{tenantId}/orders")
    @ActionTrailLog(resourceId = "tenantId", resourceType = "order", serviceName = "servlet-trail")
    public Order create(@PathVariable("tenantId") Long tenantId, @RequestBody Order order) {
        return order;
    }

    @Data
    public static class Order {
        private String name;
        private Integer amount;
    }
}
