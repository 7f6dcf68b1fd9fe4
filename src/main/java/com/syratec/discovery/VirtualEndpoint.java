/*
 * Immutable holder for one service's cluster address: role name, farm, virtual host, IP and port.
 * The base URL is worked out once in the constructor from the port and host, so getBaseUrl just
 * returns a stored string.
 */
package com.syratec.discovery;

/**
 * SCC virtual endpoint class to hold cluster endpoint info for a service
 */
public class VirtualEndpoint {
    private String serviceKey;
    private String serviceName;
    private String farm;
    private String virtualHost;
    private String virtualIp;
    private int port;
    private String baseUrl;

    /**
     * Only reachable through this() in the public constructor, so every instance comes from the
     * full constructor.
     */
    private VirtualEndpoint() {}

    public VirtualEndpoint(String serviceKey, String serviceName, String farm, String virtualHost, String virtualIp,
            int port) {
        this();
        this.serviceKey = serviceKey;
        this.serviceName = serviceName;
        this.farm = farm;
        this.virtualHost = virtualHost;
        this.virtualIp = virtualIp;
        this.port = port;
        this.baseUrl = getProtocolPrefix(port) + virtualHost + ":" + port;
    }

    public String getServiceKey() {
        return this.serviceKey;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getFarm() {
        return this.farm;
    }

    public String getVirtualHost() {
        return this.virtualHost;
    }

    public String getVirtualIp() {
        return this.virtualIp;
    }

    public int getPort() {
        return this.port;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    @Override
    public String toString() {
        // Prints all seven fields, with farm last instead of in constructor order.
        StringBuilder builder = new StringBuilder();
        builder.append("{").append("serviceKey=").append(serviceKey).append(", ");
        builder.append("serviceName=").append(serviceName).append(", ");
        builder.append("virtualHost=").append(virtualHost).append(", ");
        builder.append("virtualIp=").append(virtualIp).append(", ");
        builder.append("port=").append(port).append(", ");
        builder.append("baseUrl=").append(baseUrl).append(", ");
        builder.append("farm=").append(farm);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Get the protocol prefix (https://, amqp:// or http://) for the port
     * 
     * @param port
     */
    private static String getProtocolPrefix(int port) {
        // Only 8443 and 443 map to https and only 5673 maps to amqp; every other port, including
        // 0, falls back to http.
        if (port == 8443 || port == 443) {
            return "https://";
        } else if (port == 5673) {
            return "amqp://";
        } else {
            return "http://";
        }
    }
}
