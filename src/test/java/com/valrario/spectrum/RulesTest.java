/*
 * Tests two rules without a screen. ErrorUtils.checkResponse treats a successful HTTP body as a
 * failure when it holds Error.Message and otherwise passes the raw JSON through. LoginResponse
 * maps Messaging and AvailableStatus values it does not know to defaults when Gson parses it.
 */
package com.valrario.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.valrario.spectrum.models.responses.LoginResponse;
import com.valrario.spectrum.retrofit.ErrorUtils;
import com.valrario.spectrum.retrofit.ResponseCarrier;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

import retrofit2.Response;

/** Rules that need no screen. */
public class RulesTest {

    /**
     * Response.success gives HTTP 200 with a JSON body, so only the body's content decides the
     * outcome.
     */
    private static ResponseCarrier check(String json) {
        return ErrorUtils.checkResponse(Response.success(ResponseBody.create(MediaType.get("application/json"), json)));
    }

    @Test
    public void errorBodiesFailWithTheServersMessageAndOthersCarryTheirJson() {
        ResponseCarrier error = check("{\"Error\":{\"Message\":\"Unknown client.\"}}");
        assertFalse(error.isSuccess());
        assertEquals("Unknown client.", error.getErrorMessage());

        ResponseCarrier clients = check("{\"Clients\":[]}");
        assertTrue(clients.isSuccess());
        assertEquals("{\"Clients\":[]}", clients.getResponse());
        // A top-level array counts as success as well, so the check does not need an object.
        assertTrue(check("[{\"MessageID\":501}]").isSuccess());
    }

    @Test
    public void loginResponseMapsUnknownValuesToDefaults() {
        Gson gson = new Gson();
        // Messaging 5 reads as 0 and AvailableStatus 2 reads as -1. A missing AskQuestions gives
        // false, and a missing AvailableToDateTime gives an empty string.
        LoginResponse odd = gson.fromJson("{\"Messaging\":5,\"AvailableStatus\":2}", LoginResponse.class);
        assertEquals(0, odd.getMessaging());
        assertEquals(-1, odd.getAvailableStatus());
        assertFalse(odd.shouldAskQuestions());
        assertEquals("", odd.getAvailableToDateTime());

        LoginResponse known = gson.fromJson("{\"Messaging\":3,\"AvailableStatus\":1,\"AskQuestions\":true}", LoginResponse.class);
        assertEquals(3, known.getMessaging());
        assertEquals(1, known.getAvailableStatus());
        assertTrue(known.shouldAskQuestions());
        // A missing AvailableStatus also gives -1, the same as a value it does not know.
        assertEquals(-1, gson.fromJson("{}", LoginResponse.class).getAvailableStatus());
    }
}
