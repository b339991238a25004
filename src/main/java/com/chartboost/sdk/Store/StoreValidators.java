/*
 * The rule a balance value must meet: it has to be a JSON number.
 */
package com.chartboost.sdk.Store;

import com.chartboost.sdk.Libraries.JsonValidator;

public class StoreValidators {
    public static final JsonValidator BALANCE = JsonValidator.NUMBER;
}
