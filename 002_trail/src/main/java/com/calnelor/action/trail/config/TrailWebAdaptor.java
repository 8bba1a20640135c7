/*
 * Adds the audit interceptor to Spring MVC only when spring.trail.web is set to true. This class
 * is brought in through the import selector of EnableAutoUploadActionTrail.
 */
package com.calnelor.action.trail.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@ConditionalOnProperty(prefix="spring.trail", name="web", havingValue="true")
public class TrailWebAdaptor implements WebMvcConfigurer {
	
	private static final Logger log = LoggerFactory.getLogger(TrailWebAdaptor.class);

	@Autowired
	private ActionTrailInterceptor actionTrailInterceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// No path patterns are added, so the interceptor applies to every request path.
		registry.addInterceptor(actionTrailInterceptor);
	}
	
}
