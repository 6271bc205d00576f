/*
 * Checks HallucinationHandler.structureJson, which returns an object holding the repaired json and
 * an errors field. The schema used here has a contact object that forbids extra properties.
 */
package com.calvodex.mcp.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class HallucinationHandlerTest {
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Because contact sets additionalProperties false, a city found inside it does not belong
     * there, while the root declares city. The first test relies on that pairing.
     */
    static final String SCHEMA = "{\"type\": \"object\", \"properties\": {\"city\": {\"type\": \"string\"}, \"contact\": {\"type\": \"object\","
            + " \"properties\": {\"name\": {\"type\": \"string\"}}, \"additionalProperties\": false}}}";

    @Test
    void misplacedPropertyMovesToWhereTheSchemaDeclaresIt() throws Exception {
        JsonNode result = HallucinationHandler.structureJson(MAPPER.readTree(SCHEMA),
                MAPPER.readTree("{\"contact\": {\"name\": \"Ann\", \"city\": \"Oslo\"}}"));

        assertEquals(MAPPER.readTree("{\"contact\": {\"name\": \"Ann\"}, \"city\": \"Oslo\"}"), result.get("json"));
        assertTrue(result.get("errors").isArray() && result.get("errors").isEmpty());
    }

    @Test
    void conformingJsonComesBackUnchanged() throws Exception {
        JsonNode input = MAPPER.readTree("{\"contact\": {\"name\": \"Ann\"}, \"city\": \"Oslo\"}");
        JsonNode result = HallucinationHandler.structureJson(MAPPER.readTree(SCHEMA), input);

        assertEquals(input, result.get("json"));
        // An input that already conforms leaves errors as JSON null, while a repaired one gives an
        // empty array, so callers must handle both shapes.
        assertTrue(result.get("errors").isNull());
    }
}
