/*
 * Immutable settings read by McpServerConnector. The pool sizes and idle timeout shape its thread
 * pool, the three durations bound connecting, each request and the handshake, and toolTriggerCount
 * caps tool calls. Instances come only from Builder, whose fields start at the defaults and are
 * copied by build.
 */
package com.calvodex.mcp.client.config;

import java.time.Duration;

/**
 * Connection settings of the MCP clients, and the number of tool calls one query may make.
 */
public class McpConnectivityConfiguration {
    private final int defaultPoolSize;
    private final int maxPoolSize;
    private final Duration idleTimeout;
    private final Duration connectionTimeout;
    private final Duration requestTimeout;
    private final Duration initializationTimeout;
    private final int toolTriggerCount;

    /**
     * Copies the builder's values, so changing the builder after build leaves this instance
     * unchanged.
     */
    private McpConnectivityConfiguration(Builder builder) {
        this.defaultPoolSize = builder.defaultPoolSize;
        this.maxPoolSize = builder.maxPoolSize;
        this.idleTimeout = builder.idleTimeout;
        this.connectionTimeout = builder.connectionTimeout;
        this.requestTimeout = builder.requestTimeout;
        this.initializationTimeout = builder.initializationTimeout;
        this.toolTriggerCount = builder.toolTriggerCount;
    }

    /**
     * Gives 10 core and 50 maximum threads, a 60 s idle timeout, 10 s to connect, 60 s per
     * request, 20 s for initialization and 10 tool calls.
     */
    public static McpConnectivityConfiguration defaultConfiguration() {
        return new Builder().build();
    }

    public int getDefaultPoolSize() {
        return defaultPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public Duration getIdleTimeout() {
        // Must not be null, because the connector calls toMillis on it when it builds its pool.
        return idleTimeout;
    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public Duration getRequestTimeout() {
        // Used for every client unless initialize was given an apiRequestTimeOut.
        return requestTimeout;
    }

    public Duration getInitializationTimeout() {
        return initializationTimeout;
    }

    public int getToolTriggerCount() {
        return toolTriggerCount;
    }

    @Override
    public String toString() {
        return "McpConnectivityConfiguration{defaultPoolSize=" + defaultPoolSize + ", maxPoolSize=" + maxPoolSize
                + ", idleTimeout=" + idleTimeout + ", connectionTimeout=" + connectionTimeout
                + ", requestTimeout=" + requestTimeout + ", initializationTimeout=" + initializationTimeout
                + ", toolTriggerCount=" + toolTriggerCount + "}";
    }

    /**
     * No setter checks its value. The pool sizes are checked only when the connector builds its
     * ThreadPoolExecutor, which rejects a maximum below one or below the default size.
     */
    public static class Builder {
        private int defaultPoolSize = 10;
        private int maxPoolSize = 50;
        private Duration idleTimeout = Duration.ofSeconds(60);
        private Duration connectionTimeout = Duration.ofSeconds(10);
        private Duration requestTimeout = Duration.ofSeconds(60);
        private Duration initializationTimeout = Duration.ofSeconds(20);
        private int toolTriggerCount = 10;

        public Builder defaultPoolSize(int defaultPoolSize) {
            this.defaultPoolSize = defaultPoolSize;
            return this;
        }

        public Builder maxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        public Builder idleTimeout(Duration idleTimeout) {
            this.idleTimeout = idleTimeout;
            return this;
        }

        public Builder connectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        public Builder initializationTimeout(Duration initializationTimeout) {
            this.initializationTimeout = initializationTimeout;
            return this;
        }

        public Builder toolTriggerCount(int toolTriggerCount) {
            this.toolTriggerCount = toolTriggerCount;
            return this;
        }

        /**
         * Each call makes a new instance, so one builder can produce several configurations.
         */
        public McpConnectivityConfiguration build() {
            return new McpConnectivityConfiguration(this);
        }
    }
}
