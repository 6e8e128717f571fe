/*
 * Reads a raw Retrofit body once, parses it with Gson, and sorts it into a ResponseCarrier, so
 * callers test isSuccess instead of the HTTP status.
 */
package com.valrario.spectrum.retrofit;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.valrario.spectrum.models.ErrorResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * The server answers errors with HTTP 200 and a body shaped like ErrorResponse
 * ({"Error":{"Message":"..."}}). Such a body is a failure carrying that message; any other body
 * is a success carrying its JSON.
 */
public class ErrorUtils {

    public static ResponseCarrier checkResponse(Response<ResponseBody> response) {
        String json;
        try {
            // string() consumes the body stream, so the text is kept in json; the carrier then
            // hands it on and nobody has to read the stream again.
            json = response.body().string();
            JsonElement element = JsonParser.parseString(json);
            // Only a top-level JSON object with an "Error" key is a failure. An array, a
            // primitive, or an object without that key passes as a success.
            if (element.isJsonObject() && element.getAsJsonObject().has("Error")) {
                ErrorResponse error = new Gson().fromJson(element, ErrorResponse.class);
                return new ResponseCarrier(false, json, error.getErrorMessage());
            }
        } catch (IOException | JsonParseException e) {
            // When the body can't be read or isn't JSON, the carrier has a null response and the
            // exception's message.
            return new ResponseCarrier(false, null, e.getMessage());
        }
        // Reached only when the try block ends without returning, so json is always set here.
        return new ResponseCarrier(true, json, null);
    }
}
