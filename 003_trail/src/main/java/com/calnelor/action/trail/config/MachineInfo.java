package com.calnelor.action.trail.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.stereotype.Component;

/**
 * This machine's host name and address, stamped on the events the gateway sends.
 */
@Component
public class MachineInfo {
    private final String hostName;
    private final String ip;

    /**
     * Resolved once, at construction. If the local host cannot be resolved, the bean fails and the
     * context does not start.
     */
    public MachineInfo() throws UnknownHostException {
        InetAddress local = InetAddress.getLocalHost();
        this.hostName = local.getHostName();
        this.ip = local.getHostAddress();
    }

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }
}
