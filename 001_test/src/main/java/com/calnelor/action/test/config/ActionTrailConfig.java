/*
 * Binds the action.trail properties to two lists: path fragments whose requests skip trailing, and
 * rule maps matched against the current user; Lombok generates the getters that the filter reads.
 */
package com.calnelor.action.test.config;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Service;

@Service
@ConfigurationProperties(prefix = "action.trail")
@Data
public class ActionTrailConfig {
  private static final Logger log = LoggerFactory.getLogger(ActionTrailConfig.class);

  List<String> excludePathLike;
  List<Map<String, String>> udConfig;
}
