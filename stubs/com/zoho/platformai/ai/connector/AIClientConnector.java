// Stand-in for the PlatformAI SDK's connector and the LLM gateway behind it, which can't be had here.
// It answers from the request itself: it calls the tools that the last user message names, hands
// tool results back, picks tools out of a catalogue, and otherwise echoes the last message.
package com.zoho.platformai.ai.connector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AIClientConnector {

    private final String provider;

    public AIClientConnector(String provider) {
        this.provider = provider;
    }

    /**
     * Checks that the SDK's configuration file can be read.
     */
    public static void initialize(String configPath, HashMap<String, String> extraConfig, boolean reload) throws IOException {
        if (configPath == null) {
            throw new IOException("No PlatformAI configuration path given");
        }
        Files.readString(Path.of(configPath));
    }

    public JSONObject generatePAIFormatData(JSONObject tokenObj, JSONObject chatObj) {
        if (tokenObj.optString("access_token").isBlank()) {
            return new JSONObject().put("error", new JSONObject().put("message", "Invalid access token for provider " + provider));
        }
        JSONArray messages = chatObj.getJSONArray("messages");
        JSONObject lastMessage = messages.getJSONObject(messages.length() - 1);
        String text = contentOf(lastMessage);
        JSONArray tools = chatObj.optJSONArray("tools");
        int catalogueStart = tools == null ? catalogueStart(text) : -1;
        JSONObject reply = new JSONObject().put("role", "assistant");
        if ("user".equals(lastMessage.getString("role")) && tools != null) {
            JSONArray toolCalls = new JSONArray();
            for (int i = 0; i < tools.length(); i++) {
                String name = tools.getJSONObject(i).getJSONObject("function").getString("name");
                Matcher matcher = namePattern(name).matcher(text);
                if (matcher.find()) {
                    JSONObject function = new JSONObject().put("name", name).put("arguments", argumentsAfter(text, matcher.end()));
                    toolCalls.put(new JSONObject().put("id", "call_" + (toolCalls.length() + 1)).put("type", "function").put("function", function));
                }
            }
            if (!toolCalls.isEmpty()) {
                reply.put("content", "").put("tool_calls", toolCalls);
            }
        } else if (catalogueStart >= 0) {
            JSONArray named = new JSONArray();
            for (String key : new JSONObject(text.substring(catalogueStart)).keySet()) {
                if (namePattern(key).matcher(text.substring(0, catalogueStart)).find()) {
                    named.put(key);
                }
            }
            reply.put("content", named.toString());
        }
        if (!reply.has("content")) {
            reply.put("content", text);
        }
        long inputTokens = 0;
        for (int i = 0; i < messages.length(); i++) {
            inputTokens += wordCount(contentOf(messages.getJSONObject(i)));
        }
        String replyText = reply.getString("content") + (reply.has("tool_calls") ? reply.getJSONArray("tool_calls").toString() : "");
        JSONObject usage = new JSONObject().put("ai_stats", new JSONObject().put("input_tokens", inputTokens).put("output_tokens", wordCount(replyText)));
        return new JSONObject().put("data", new JSONObject().put("messages", new JSONArray().put(reply)).put("usage", usage));
    }

    // A tool message's content is the contents of its tool_results.
    private static String contentOf(JSONObject message) {
        JSONArray toolResults = message.optJSONArray("tool_results");
        if (toolResults == null) {
            return message.optString("content");
        }
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < toolResults.length(); i++) {
            content.append(i > 0 ? "\n" : "").append(toolResults.getJSONObject(i).optString("content"));
        }
        return content.toString();
    }

    private static Pattern namePattern(String name) {
        return Pattern.compile("(?<![\\w-])" + Pattern.quote(name) + "(?![\\w-])");
    }

    // The JSON object text right after a tool's name, to the end of the text when it is not closed.
    private static String argumentsAfter(String text, int from) {
        String rest = text.substring(from).stripLeading();
        if (!rest.startsWith("{")) {
            return "{}";
        }
        int depth = 0;
        for (int i = 0; i < rest.length(); i++) {
            depth += rest.charAt(i) == '{' ? 1 : rest.charAt(i) == '}' ? -1 : 0;
            if (depth == 0) {
                return rest.substring(0, i + 1);
            }
        }
        return rest;
    }

    // Where the JSON object that ends the text begins, or -1.
    private static int catalogueStart(String text) {
        for (int start = text.lastIndexOf('{'); start >= 0; start = text.lastIndexOf('{', start - 1)) {
            try {
                JSONTokener tokener = new JSONTokener(text.substring(start));
                new JSONObject(tokener);
                if (tokener.nextClean() == 0) {
                    return start;
                }
            } catch (JSONException e) {
                // not an object that ends the text; try an earlier brace
            }
        }
        return -1;
    }

    private static long wordCount(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }
}
