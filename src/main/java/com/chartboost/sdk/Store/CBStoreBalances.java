/*
 * Holds balances as a JSONObject that maps each currency to an amount. Every way in or out copies
 * the object through its text form, so callers never share the stored object. create checks the
 * shape of the map, applyOffsets adds signed deltas, and put stores each amount as a double.
 */
package com.chartboost.sdk.Store;

import com.chartboost.sdk.Libraries.JsonValidator;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CBStoreBalances {
    private JSONObject balances;

    private CBStoreBalances(JSONObject balances) {
        this.balances = balances;
    }

    // {currency: amount}; null when the data is not such a map
    public static CBStoreBalances create(JSONObject data) {
        if (data == null) {
            return new CBStoreBalances(new JSONObject());
        }

        // Every value must be a number: {"gems":3} gives balances and {"gems":"3"} gives null,
        // while an empty object is accepted.
        return JsonValidator.mapOf(StoreValidators.BALANCE).validate(data) ? new CBStoreBalances(copyOf(data)) : null;
    }

    public JSONObject getJSON() {
        return copyOf(balances);
    }

    public void update(JSONObject data) {
        balances = copyOf(data);
    }

    public CBStoreBalances copy() {
        return new CBStoreBalances(copyOf(balances));
    }

    public void applyOffsets(JSONObject offsets) {
        if (offsets == null) {
            return;
        }

        Iterator<String> currencies = offsets.keys();
        while (currencies.hasNext()) {
            String currency = currencies.next();
            // A currency missing on either side counts as 0, so balances {"gems":40} with offsets
            // {"gold":5,"gems":2} become gems 42 and gold 5.
            put(currency, balances.optDouble(currency, 0) + offsets.optDouble(currency, 0));
        }
    }

    public boolean hasCurrency(String currency) {
        return balances.has(currency);
    }

    public void setBalance(String currency, float amount) {
        put(currency, amount);
    }

    @Override
    public String toString() {
        return balances.toString();
    }

    private void put(String currency, double amount) {
        try {
            balances.put(currency, amount);
        } catch (JSONException e) {
            // JSONObject rejects NaN and infinite amounts, and that checked error becomes an
            // unchecked one here.
            throw new IllegalArgumentException("Invalid balance for '" + currency + "'", e);
        }
    }

    private static JSONObject copyOf(JSONObject data) {
        try {
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
