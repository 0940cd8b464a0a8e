package com.elvavo.management.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.elvavo.management.messages.dto.MUMSPushTokenValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

/**
 * The management (MUMS) JSON as it goes over the wire.
 */
public class ManagementJsonTest {

    private final ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();

    @Test
    public void requestCarriesTypeNameAndPushTransportKeys() throws Exception {
        MUMSUpdatePushTokenRequest request = new MUMSUpdatePushTokenRequest();
        request.setUsername("alice");
        request.setCarrierName("carrier");
        MUMSPushToken tokens = new MUMSPushToken();
        tokens.setGCM(new MUMSPushTokenValue("tok", "2026-01-01T00:00:00Z"));
        request.setPushTokens(tokens);

        JsonNode json = mapper.readTree(mapper.writeValueAsString(request));

        assertEquals("UpdatePushTokenRequest", json.get("@type").asText());
        assertEquals("tok", json.get("pushTokens").get("GCM").get("token").asText());
        assertTrue(!json.get("pushTokens").has("JPUSH")); // nulls are left out
        // read back through the base class by its type name
        MUMSRequest back = mapper.readValue(mapper.writeValueAsString(request), MUMSRequest.class);
        assertTrue(back instanceof MUMSUpdatePushTokenRequest);
    }

    @Test
    public void replyIsReadWithOrWithoutTypeName() throws Exception {
        String reply = "{\"@type\":\"UpdatePushTokenResponse\",\"pushTokens\":{\"MQTT\":{\"token\":\"m\"}},\"extra\":1}";
        MUMSUpdatePushTokenResponse response = mapper.readValue(reply, MUMSUpdatePushTokenResponse.class);
        assertEquals("m", response.getPushTokens().getMQTT().getToken());

        MUMSUpdatePushTokenResponse plain = mapper.readValue("{\"pushTokens\":{\"GCM\":{\"token\":\"g\"}}}", MUMSUpdatePushTokenResponse.class);
        assertEquals("g", plain.getPushTokens().getGCM().getToken());
    }
}
