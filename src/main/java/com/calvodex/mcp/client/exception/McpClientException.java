/*
 * A checked exception that callers must catch or declare; its cause may be null, as it is for an
 * unknown tool.
 */
package com.calvodex.mcp.client.exception;

/**
 * Checked exception for failures while talking to MCP servers or the LLM.
 */
public class McpClientException extends Exception {

    public McpClientException(Throwable cause) {
        super(cause);
    }

    public McpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
