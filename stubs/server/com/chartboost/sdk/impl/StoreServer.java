/*
 * Stand-in for the ad service's store server, which is not rebuilt here: a plain HTTP server on 127.0.0.1 for the
 * tests and the example only. It keeps balances, adds each request body's "offsets" to them and answers
 * {"status":200,"balances":{...}}; a body it cannot read, or an offset that is not a number, gets a 400.
 */
package com.chartboost.sdk.impl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {
    private final HttpServer server;
    private JSONObject balances = new JSONObject();
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

    public StoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String answer;

                try {
                    answer = answer(new JSONObject(new String(StreamUtil.readBytes(exchange.getRequestBody()), "UTF-8")));
                } catch (JSONException e) {
                    status = 400;
                    answer = "{\"status\":400}";
                }

                final byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                final OutputStream outputStream = exchange.getResponseBody();
                outputStream.write(bytes);
                outputStream.close();
            }
        });
        server.start();
    }

    private synchronized String answer(JSONObject body) throws JSONException {
        final JSONObject offsets = body.optJSONObject("offsets");
        final JSONObject updated = new JSONObject(balances.toString());

        if (offsets != null) {
            final Iterator<String> currencies = offsets.keys();
            while (currencies.hasNext()) {
                final String currency = currencies.next();
                updated.put(currency, updated.optDouble(currency, 0) + offsets.getDouble(currency));
            }
        }

        requests.add(body);
        balances = updated;
        return new JSONObject().put("status", 200).put("balances", balances).toString();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
