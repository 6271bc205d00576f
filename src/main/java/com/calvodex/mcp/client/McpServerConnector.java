/*
 * Keeps a registry of MCP servers and their tools, opens synchronous MCP clients to them over
 * Streamable HTTP, and sends each tool call to the server that registered the tool. initialize
 * must run first, because it fills the static URL and header maps that connect reads. The
 * registry, URLs, headers and timeout are static and shared by every connector. Each instance owns
 * its thread pool, its own clients and the clients of each user session. connect builds clients
 * and refreshes the tool registry, and executeTool finds the server by tool name and picks the
 * client map by user and session.
 */
package com.calvodex.mcp.client;

import com.calvodex.mcp.client.config.McpConnectivityConfiguration;
import com.calvodex.mcp.client.exception.McpClientException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import reactor.core.Exceptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to the MCP servers over Streamable HTTP, keeps the registry of their tools and runs
 * tool calls, either on this connector's own clients or on the clients of a user's session.
 */
public class McpServerConnector {
    private static final Logger LOGGER = Logger.getLogger(McpServerConnector.class.getName());

    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Read by initialize and shared by every connector: server name -> endpoint URL.
    private static final Map<String, String> serverUrls = new ConcurrentHashMap<>();
    // Headers sent on every request to a server, keyed by server name.
    private static final Map<String, Map<String, String>> toolCallHeaders = new ConcurrentHashMap<>();
    // Registered tools: server name -> tool name -> tool.
    private static final Map<String, Map<String, McpSchema.Tool>> serverTools = new ConcurrentHashMap<>();
    // Replaces the configured request timeout when initialize is given one.
    private static volatile Duration apiRequestTimeout;

    private final McpConnectivityConfiguration configuration;
    /**
     * Runs the HTTP client work of every client this connector opens.
     */
    private final ThreadPoolExecutor executor;
    // Clients opened without a user: server name -> client.
    private final Map<String, McpSyncClient> clients = new ConcurrentHashMap<>();
    // Clients of each user session: "userId:sessionId" -> server name -> client.
    private final Map<String, Map<String, McpSyncClient>> sessionClients = new ConcurrentHashMap<>();

    public McpServerConnector(McpConnectivityConfiguration configuration) {
        this.configuration = configuration;
        // The SynchronousQueue holds no tasks, so each task goes to an idle thread or to a new one
        // up to maxPoolSize; past that, CallerRunsPolicy runs it on the submitting thread. Threads
        // above defaultPoolSize end after idleTimeout, and daemon threads do not keep the JVM
        // alive.
        this.executor = new ThreadPoolExecutor(configuration.getDefaultPoolSize(), configuration.getMaxPoolSize(),
                configuration.getIdleTimeout().toMillis(), TimeUnit.MILLISECONDS, new SynchronousQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "mcp-http-client");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Reads the server configuration {"mcpServers": {"name": {"url": "..."}}}. Each url is resolved
     * against appBaseURI.
     */
    public void initialize(String serverConfigPath, String appBaseURI, Map<String, Map<String, String>> toolCallHeaders,
                           Long apiRequestTimeOut) throws McpClientException {
        JSONObject servers;
        try {
            // A missing file, bad JSON or a missing mcpServers object all become one
            // McpClientException before any shared state is touched.
            servers = new JSONObject(Files.readString(Path.of(serverConfigPath))).getJSONObject("mcpServers");
        } catch (IOException | JSONException e) {
            throw new McpClientException("Failed to read the server configuration " + serverConfigPath + ": " + e, e);
        }
        // The old URLs are dropped so that servers removed from the file are no longer connected.
        serverUrls.clear();
        for (String serverName : servers.keySet()) {
            String url = servers.getJSONObject(serverName).getString("url");
            serverUrls.put(serverName, appBaseURI == null ? url : URI.create(appBaseURI).resolve(url).toString());
        }
        McpServerConnector.toolCallHeaders.clear();
        if (toolCallHeaders != null) {
            McpServerConnector.toolCallHeaders.putAll(toolCallHeaders);
        }
        // A null value brings back the configured request timeout for clients opened later.
        apiRequestTimeout = apiRequestTimeOut == null ? null : Duration.ofMillis(apiRequestTimeOut);
        LOGGER.log(Level.INFO, "MCP servers configured: {0}", serverUrls);
    }

    /**
     * Opens this connector's own clients and registers the tools of every server that has none
     * registered yet, or of all servers when isToolReloadRequired is set.
     */
    public void connectAndRegisterToolsFromServers(boolean isToolReloadRequired, Map<String, String> customHeaders) throws McpClientException {
        // The new clients are opened before the old ones are closed, so if any server fails,
        // connect throws and the old clients stay in place.
        Map<String, McpSyncClient> opened = connect(isToolReloadRequired, customHeaders);
        closeClients(clients);
        clients.putAll(opened);
    }

    /**
     * Opens the clients of one user session, replacing the ones it had.
     */
    public void connectToServers(String userId, Long sessionId, boolean isToolReloadRequired, Map<String, String> customHeaders) throws McpClientException {
        // put returns the session's previous client map, which is then closed; when connect
        // throws, the session keeps its old clients.
        closeClients(sessionClients.put(sessionKey(userId, sessionId), connect(isToolReloadRequired, customHeaders)));
    }

    public void disconnectFromServers(String userId, Long sessionId) {
        // remove returns null for an unknown session, and closeClients ignores null.
        closeClients(sessionClients.remove(sessionKey(userId, sessionId)));
    }

    public Map<String, McpSchema.Tool> getAvailableTools() {
        // When two servers register the same tool name, the merged map keeps whichever comes later
        // in ConcurrentHashMap iteration order.
        Map<String, McpSchema.Tool> tools = new LinkedHashMap<>();
        serverTools.values().forEach(tools::putAll);
        return tools;
    }

    /**
     * Tool name -> description of the tools registered for one server.
     */
    public static Map<String, String> getAvailableTools(String serverName) {
        Map<String, String> tools = new LinkedHashMap<>();
        // An unknown server name gives an empty map.
        serverTools.getOrDefault(serverName, Map.of()).forEach((name, tool) -> tools.put(name, tool.description()));
        return tools;
    }

    /**
     * Runs a tool on the server that registered it, through the clients of the user's session, or
     * through this connector's own clients when userId is null.
     *
     * @param parameters JSON object text of the tool's arguments
     */
    public McpSchema.CallToolResult executeTool(String toolName, String parameters, String userId, Long sessionId) throws McpClientException {
        // The server is found by tool name alone, taking the first server in ConcurrentHashMap
        // iteration order that holds the name.
        String serverName = serverTools.entrySet().stream()
                .filter(entry -> entry.getValue().containsKey(toolName))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new McpClientException("Unknown tool: " + toolName, null));
        // A user without an open session, or a session opened without this server, leaves client
        // null and ends in the exception below.
        Map<String, McpSyncClient> openClients = userId == null ? clients : sessionClients.get(sessionKey(userId, sessionId));
        McpSyncClient client = openClients == null ? null : openClients.get(serverName);
        if (client == null) {
            throw new McpClientException("No open connection to MCP server " + serverName + " for user " + userId
                    + " and session " + sessionId, null);
        }
        try {
            // The arguments are parsed inside the try, so invalid JSON text also ends as
            // McpClientException.
            return client.callTool(new McpSchema.CallToolRequest(toolName, new JSONObject(parameters).toMap()));
        } catch (Exception e) {
            // The sync client wraps checked exceptions such as ConnectException; the original is kept.
            Throwable cause = Exceptions.unwrap(e);
            throw new McpClientException("Failed to execute tool " + toolName + ": " + cause, cause);
        }
    }

    /**
     * The text of the result's content items, one per line; an item that is not text as its JSON.
     */
    public String getToolResultContentAsString(McpSchema.CallToolResult result) {
        List<String> items = new ArrayList<>();
        for (McpSchema.Content content : result.content()) {
            // For example, text items a and b give a and b on two lines; a result with no content
            // items gives an empty string.
            items.add(content instanceof McpSchema.TextContent text ? text.text() : MAPPER.valueToTree(content).toString());
        }
        return String.join("\n", items);
    }

    /**
     * Closes every client this instance opened and stops its pool. The static registry, URLs and
     * headers are left to clearStaticData, since other connectors share them.
     */
    public void close() {
        closeClients(clients);
        sessionClients.values().forEach(McpServerConnector::closeClients);
        sessionClients.clear();
        executor.shutdown();
    }

    /**
     * Resets all shared state, so connect finds no server until initialize runs again.
     */
    public static void clearStaticData() {
        serverUrls.clear();
        toolCallHeaders.clear();
        serverTools.clear();
        apiRequestTimeout = null;
    }

    private Map<String, McpSyncClient> connect(boolean isToolReloadRequired, Map<String, String> customHeaders) throws McpClientException {
        Map<String, McpSyncClient> opened = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> server : serverUrls.entrySet()) {
            String serverName = server.getKey();
            try {
                URI uri = URI.create(server.getValue());
                // Headers are built per server: the caller's custom headers first, then that
                // server's configured headers, which win when names clash.
                Map<String, String> headers = new HashMap<>();
                if (customHeaders != null) {
                    headers.putAll(customHeaders);
                }
                headers.putAll(toolCallHeaders.getOrDefault(serverName, Map.of()));
                HttpClientStreamableHttpTransport transport = HttpClientStreamableHttpTransport.builder(uri.resolve("/").toString())
                        .endpoint(uri.getRawPath())
                        .connectTimeout(configuration.getConnectionTimeout())
                        .customizeClient(httpClient -> httpClient.executor(executor))
                        .customizeRequest(request -> headers.forEach(request::header))
                        .build();
                McpSyncClient client = McpClient.sync(transport)
                        .requestTimeout(apiRequestTimeout != null ? apiRequestTimeout : configuration.getRequestTimeout())
                        .initializationTimeout(configuration.getInitializationTimeout())
                        .build();
                // Stored before initialize so that a server failing its handshake still has its
                // client closed by the catch below.
                opened.put(serverName, client);
                client.initialize();
                // Tools are listed only for servers not registered yet, unless a reload is asked
                // for, so plain reconnects skip the listing.
                if (isToolReloadRequired || !serverTools.containsKey(serverName)) {
                    registerTools(serverName, client);
                }
            } catch (Exception e) {
                // One failing server closes every client opened so far in this call and fails the
                // whole connect.
                closeClients(opened);
                throw new McpClientException("Failed to connect to MCP server " + serverName + ": " + rootCause(e), e);
            }
        }
        return opened;
    }

    private static void registerTools(String serverName, McpSyncClient client) {
        Map<String, McpSchema.Tool> tools = new LinkedHashMap<>();
        String cursor = null;
        do {
            // The first page is requested with a null cursor, and a page without nextCursor ends
            // the loop.
            McpSchema.ListToolsResult page = client.listTools(cursor);
            page.tools().forEach(tool -> tools.put(tool.name(), tool));
            cursor = page.nextCursor();
        } while (cursor != null);
        // The server's tool map is replaced as a whole, so tools removed on the server also vanish
        // from the registry.
        serverTools.put(serverName, tools);
        LOGGER.log(Level.INFO, "Registered tools of MCP server {0}: {1}", new Object[]{serverName, tools.keySet()});
    }

    private static void closeClients(Map<String, McpSyncClient> openClients) {
        if (openClients != null) {
            // The map is cleared after closing so it can be reused, as
            // connectAndRegisterToolsFromServers refills clients.
            openClients.values().forEach(McpSyncClient::closeGracefully);
            openClients.clear();
        }
    }

    private static String sessionKey(String userId, Long sessionId) {
        // User alice with session 7 gives alice:7; a null sessionId gives alice:null, one key
        // shared by all of that user's calls without a session.
        return userId + ":" + sessionId;
    }

    private static Throwable rootCause(Throwable e) {
        // The self-cause check stops the walk on an exception that names itself as its cause.
        while (e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
        }
        return e;
    }
}
