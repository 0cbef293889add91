/*
 * Callbacks that AppCoin delivers from onPostExecute: service availability, then the validation
 * outcome with the server's JSON.
 */
package com.rendano.appcoin;

import org.json.JSONObject;

public interface AppCoinInterface {
    void appCoinIsAvailable(Boolean yes);
    void appCoinDidReturn(Boolean validated, JSONObject data);
}
