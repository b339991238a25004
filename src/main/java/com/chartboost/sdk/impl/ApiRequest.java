/*
 * A POST of a JSON body to a path under the client's endpoint, with an optional validator that
 * HttpClient.send applies to the answer. toJSON and fromJSON carry only the path and the body, so
 * a request read back has no validator and no client. A null body is left out and comes back as
 * null, and a missing path comes back as the empty string.
 */
package com.chartboost.sdk.impl;

import com.chartboost.sdk.Libraries.JsonBuilder;
import com.chartboost.sdk.Libraries.JsonValidator;

import org.json.JSONObject;

public class ApiRequest {
    final String path;
    final JSONObject body;
    JsonValidator responseValidator;
    private HttpClient client;

    public ApiRequest(String path, JSONObject body) {
        this.path = path;
        this.body = body;
    }

    public void setClient(HttpClient client) {
        this.client = client;
    }

    public void setResponseValidator(JsonValidator responseValidator) {
        this.responseValidator = responseValidator;
    }

    public JSONObject toJSON() {
        return JsonBuilder.object(JsonBuilder.pair("path", path), JsonBuilder.pair("body", body));
    }

    public static ApiRequest fromJSON(JSONObject data) {
        return new ApiRequest(data.optString("path"), data.optJSONObject("body"));
    }
}
