/*
 * Checks that each request kind from the UAF examples survives a Gson round trip. Each JSON
 * literal is parsed into an array of the model's request type, a few typed fields are checked, and
 * the array is written back and compared with the literal as a JSON tree. The comparison ignores
 * whitespace and key order. It still fails if the model drops or renames a field, or writes a
 * value that was absent from the input, such as a primitive default.
 */
package com.qualevik.fido.client.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;

/**
 * The UAF messages of the FIDO UAF protocol specification's examples read into the model and
 * written back with every field.
 */
public class UafMessageGsonTest {

    /**
     * The header members without their braces. Each request wraps them in its own header object
     * and appends its op, plus serverData and exts for registration.
     */
    private static final String HEADER = "\"upv\":{\"major\":1,\"minor\":0},"
            + "\"appID\":\"https://uaf-test-1.noknoktest.com:8443/SampleApp/uaf/facets\"";

    /**
     * In the policy, accepted is an array of arrays and disallowed is a flat list. Entries leave
     * out different criteria, and the last disallowed entry uses aaid and keyIDs instead of the
     * numeric fields. The round trip therefore also checks that absent fields stay absent.
     */
    static final String REGISTRATION_REQUEST = "[{\"header\":{" + HEADER + ",\"op\":\"Reg\","
            + "\"serverData\":\"IjycjPZYiWMaQ1tKLrJROiXQHmYG0tSSYGjP5mgjsDaM17RQgq0dl3NNDDTx9d-aSR_6hGgclrU2F2Yj-12S67v5VmQHj4eWVseLulHdpk2v_hHtKSvv_DFqL4n2IiUY6XZWVbOnvg\","
            + "\"exts\":[{\"id\":\"com.example.ext\",\"data\":\"e30\",\"fail_if_unknown\":false}]},"
            + "\"challenge\":\"H9iW9yA9aAXF_lelQoi_DhUk514Ad8Tqv0zCnCqKDpo\",\"username\":\"apa\","
            + "\"policy\":{\"accepted\":["
            + "[{\"userVerification\":512,\"keyProtection\":1,\"tcDisplay\":1,\"authenticationAlgorithms\":[1],\"assertionSchemes\":[\"UAFV1TLV\"]}],"
            + "[{\"userVerification\":4,\"keyProtection\":1,\"tcDisplay\":1,\"authenticationAlgorithms\":[1],\"assertionSchemes\":[\"UAFV1TLV\"]}],"
            + "[{\"userVerification\":2,\"keyProtection\":4,\"tcDisplay\":1,\"authenticationAlgorithms\":[2]}],"
            + "[{\"userVerification\":32,\"keyProtection\":2,\"assertionSchemes\":[\"UAFV1TLV\"]},"
            + "{\"userVerification\":2,\"authenticationAlgorithms\":[1,3],\"assertionSchemes\":[\"UAFV1TLV\"]},"
            + "{\"userVerification\":4,\"keyProtection\":1,\"authenticationAlgorithms\":[1,3],\"assertionSchemes\":[\"UAFV1TLV\"]}]],"
            + "\"disallowed\":[{\"userVerification\":512,\"keyProtection\":16,\"assertionSchemes\":[\"UAFV1TLV\"]},"
            + "{\"userVerification\":256,\"keyProtection\":16},"
            + "{\"aaid\":[\"ABCD#ABCD\"],\"keyIDs\":[\"RfY_RDhsf4z5PCOhnZExMeVloZZmK0hxaSi10tkY_c4\"]}]}}]";

    /**
     * Adds a transaction with nested PNG characteristics and a plte list. The first accepted set
     * matches by aaid alone.
     */
    static final String AUTHENTICATION_REQUEST = "[{\"header\":{" + HEADER + ",\"op\":\"Auth\","
            + "\"serverData\":\"5s7n8-7_LDAtRIKKYqbAtTTOezVKCjl2mPorYzbpxRrZ-_3wWroMXsF_pLYjNVm_l7bplAx4bkEwK6ibil9EHGfdfKOQ1q0tyEkNJFOgqdjVmLioroxgThlj8Istpt7q\"},"
            + "\"challenge\":\"HQ1VkTUQC1NJDOo6OOWdxewrb9i5WthjfKIehFxpeuU\","
            + "\"transaction\":[{\"contentType\":\"image/png\",\"content\":\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg\","
            + "\"tcDisplayPNGCharacteristics\":{\"width\":320,\"height\":240,\"bitDepth\":16,\"colorType\":2,"
            + "\"compression\":0,\"filter\":0,\"interlace\":0,\"plte\":[{\"r\":255,\"g\":128,\"b\":0}]}}],"
            + "\"policy\":{\"accepted\":[[{\"aaid\":[\"FFFF#FC01\"]}],"
            + "[{\"userVerification\":512,\"keyProtection\":1,\"tcDisplay\":1,\"authenticationAlgorithms\":[1],\"assertionSchemes\":[\"UAFV1TLV\"]}]]}}]";

    /**
     * A deregistration carries no challenge or policy, only the authenticators list of aaid and
     * keyID pairs.
     */
    static final String DEREGISTRATION_REQUEST = "[{\"header\":{" + HEADER + ",\"op\":\"Dereg\"},"
            + "\"authenticators\":[{\"aaid\":\"ABCD#ABCD\",\"keyID\":\"ZMCPn92yHv1Ip-iCiBb6i4ADq6ZOv569KFQCvYSJfNg\"}]}]";

    @Test
    public void specificationExamplesReadAndWriteBackWithEveryField() {
        // A default Gson does not write null fields, so anything missing from a literal must also
        // be missing from the written JSON.
        Gson gson = new Gson();

        // UAF messages are JSON arrays of requests, so each one is read as an array and its first
        // element is inspected.
        RegistrationRequest[] registration = gson.fromJson(REGISTRATION_REQUEST, RegistrationRequest[].class);
        assertEquals(Operation.Reg, registration[0].header.op);
        // userVerification is a boxed Long, so the expected value must be a Long as well.
        // Comparing it with the Integer 512 through assertEquals(Object, Object) would fail even
        // though the numbers match.
        assertEquals(Long.valueOf(512), registration[0].policy.accepted[0][0].userVerification);
        assertSameJson(REGISTRATION_REQUEST, gson.toJson(registration));

        AuthenticationRequest[] authentication = gson.fromJson(AUTHENTICATION_REQUEST, AuthenticationRequest[].class);
        // width is compared as a plain int, so it must have been read as 320 and not left at 0.
        assertEquals(320, authentication[0].transaction[0].tcDisplayPNGCharacteristics.width);
        assertSameJson(AUTHENTICATION_REQUEST, gson.toJson(authentication));

        DeregistrationRequest[] deregistration = gson.fromJson(DEREGISTRATION_REQUEST, DeregistrationRequest[].class);
        assertEquals(Operation.Dereg, deregistration[0].header.op);
        // keyID is the only per-authenticator value besides aaid, so a null here would mean the
        // field name did not map.
        assertNotNull(deregistration[0].authenticators[0].keyID);
        assertSameJson(DEREGISTRATION_REQUEST, gson.toJson(deregistration));
    }

    /**
     * Gson's JsonElement equality is deep. Object members are compared as maps, so key order does
     * not matter, but array element order does.
     */
    private static void assertSameJson(String expected, String actual) {
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual));
    }
}
