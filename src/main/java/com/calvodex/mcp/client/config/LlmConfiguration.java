/*
 * Plain mutable holder for one agent's LLM settings, with no checks, so any field may be null
 * until it is set.
 */
package com.calvodex.mcp.client.config;

/**
 * LLM settings of one agent.
 */
public class LlmConfiguration {
    private String provider;
    private String apiKey;
    private String organizationId;
    private String model;
    /**
     * An Integer rather than an int, so an unset limit stays null.
     */
    private Integer maxTokens;
    /**
     * Path of a JSON settings file; the example and the tests each point it at a file of their
     * own.
     */
    private String configPath;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(Integer maxTokens) {
        this.maxTokens = maxTokens;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }
}
