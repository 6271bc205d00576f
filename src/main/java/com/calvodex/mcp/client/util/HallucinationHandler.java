/*
 * Checks a JSON document against a draft 2020-12 JSON Schema and repairs one kind of failure: a
 * property reported as not defined where it appears. structureJson validates first, and on failure
 * indexes each schema property name to its parent path, lets fixWithErrors move each reported
 * property there, then validates the repaired copy again. Repairs happen on a deep copy, so the
 * input node is left unchanged.
 */
package com.calvodex.mcp.client.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HallucinationHandler
{
    private static final Logger LOGGER = Logger.getLogger(HallucinationHandler.class.getName());

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Returns one array element per validator message, so an empty array means the document
     * conforms; element order follows the returned set's iteration.
     */
    public static ArrayNode schemaValidator(JsonNode schemaNode, JsonNode jsonNode ) throws JsonProcessingException
    {
        ArrayNode errorMsgs = MAPPER.createArrayNode();

        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012);
        JsonSchema schema = factory.getSchema(schemaNode);

        Set<ValidationMessage> errors = schema.validate(jsonNode);

        if (errors.isEmpty()) {
            LOGGER.info("JSON is compliant to the schema provided.");
        } else {
            LOGGER.info("JSON is NOT compliant to the schema provided!!! Check below for the reasons:");
            for (ValidationMessage vm : errors) {
                LOGGER.info(vm.getMessage());
                errorMsgs.add(vm.getMessage());
            }
        }

        return errorMsgs;
    }

    /**
     * Gives an object with "json" and "errors": for valid input, the input itself and JSON null;
     * after a repair attempt, the repaired copy and whatever still fails, an empty array if the
     * repair worked.
     */
    public static JsonNode structureJson(JsonNode schemaNode, JsonNode inputNode) throws JsonProcessingException
    {
        ObjectNode results = MAPPER.createObjectNode();

        LOGGER.info("Checking validity of the JSON...");
        ArrayNode errorMsgs = HallucinationHandler.schemaValidator(schemaNode, inputNode);
        if(!errorMsgs.isEmpty()) {
            LOGGER.info("Trying to fix the JSON...");
            Map<String, String> schemaIndex = buildSchemaIndex(schemaNode);
            JsonNode fixedJsonNode = fixWithErrors(inputNode, errorMsgs, schemaIndex);
            // Only undefined-property errors are handled, so other errors can remain after the
            // move.
            errorMsgs = HallucinationHandler.schemaValidator(schemaNode, fixedJsonNode);
            if(errorMsgs.isEmpty()) {
                LOGGER.info("Successfully fixed the JSON");
            } else {
                LOGGER.info("Could not fix the JSON");
            }
            results.set("json", fixedJsonNode);
            results.set("errors", errorMsgs);
        } else {
            results.set("json", inputNode);
            results.set("errors",MAPPER.nullNode());
        }
        return results;
    }

    public static JsonNode fixWithErrors(JsonNode input, ArrayNode errors, Map<String, String> schemaIndex) {
        // The cast requires an object root; any other node type throws ClassCastException.
        ObjectNode root = (ObjectNode) input.deepCopy();
        for (int i = 0; i < errors.size(); i++) {
            String error = errors.get(i).asText();
            // "$.address: property 'zip' is not defined" yields path "$.address" and field "zip";
            // messages in any other form are skipped.
            Pattern undefinedPropertyPattern = Pattern.compile("(.+): property '(.+)' is not defined");
            Matcher matcher = undefinedPropertyPattern.matcher(error);
            if (matcher.find()) {
                String wrongPath = matcher.group(1);
                String field = matcher.group(2);
                JsonNode misplaced = removeField(root, wrongPath, field);
                // A removed field is dropped if the index has no path for it, that path is absent
                // from the document, or the field is already there.
                if (misplaced != null) {
                    // With the index entry zip -> "$.location", zip moves from root.address to
                    // root.location.
                    String correctPath = schemaIndex.get(field);
                    if (correctPath != null) {
                        addField(root, correctPath, field, misplaced);
                    }
                }
            }
        }
        return root;
    }

    private static Map<String, String> buildSchemaIndex(JsonNode schemaNode) {
        Map<String, String> index = new HashMap<>();
        buildSchemaIndexRecursive(schemaNode, "$", index);
        return index;
    }

    // Maps each property name to the path of the object that declares it in the schema.
    private static void buildSchemaIndexRecursive(JsonNode schemaNode, String currentPath, Map<String, String> index) {
        if (schemaNode == null || !schemaNode.has("type")) return;
        String type = schemaNode.get("type").asText();
        if ("object".equals(type) && schemaNode.has("properties")) {
            ObjectNode props = (ObjectNode) schemaNode.get("properties");
            Iterator<Map.Entry<String,JsonNode>> it = props.fields();
            while (it.hasNext()) {
                Map.Entry<String,JsonNode> entry = it.next();
                String fieldName = entry.getKey();
                JsonNode fieldSchema = entry.getValue();
                // fieldPath becomes the parent path for nested properties: zip under location
                // records "$.location", while location records "$".
                String fieldPath = currentPath.equals("$") ? "$." + fieldName : currentPath + "." + fieldName;
                // A later property with the same name overwrites an earlier entry, so each name
                // keeps one path.
                index.put(fieldName, currentPath);
                buildSchemaIndexRecursive(fieldSchema, fieldPath, index);
            }
        } else if ("array".equals(type) && schemaNode.has("items")) {
            // Array items reuse the array's own path, so their properties map to that array
            // property's path.
            buildSchemaIndexRecursive(schemaNode.get("items"), currentPath, index);
        }
    }

    /**
     * Detaches and returns the value, or null when the path does not reach an object or the field
     * is absent.
     */
    private static JsonNode removeField(ObjectNode root, String path, String field) {
        ObjectNode parent = navigate(root, path);
        if (parent != null && parent.has(field)) {
            JsonNode val = parent.get(field);
            parent.remove(field);
            return val;
        }
        return null;
    }

    private static void addField(ObjectNode root, String path, String field, JsonNode value) {
        ObjectNode parent = navigate(root, path);
        if (parent != null && !parent.has(field)) {
            parent.set(field, value);
        }
    }

    private static ObjectNode navigate(ObjectNode root, String path) {
        // Otherwise the "$." prefix is stripped and each dot-separated segment must be an existing
        // key, so "$.a.b" walks root.a.b; a missing segment or a non-object end such as an array
        // gives null.
        if (path.equals("$")) return root;
        String[] parts = path.replace("$.", "").split("\\.");
        JsonNode cur = root;
        for (String part : parts) {
            if (!cur.has(part)) return null;
            cur = cur.get(part);
        }
        return cur.isObject() ? (ObjectNode) cur : null;
    }

}
