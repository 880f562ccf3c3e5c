/*
 * Receives the result of activating one cdkey: its code object, or an error code and message.
 */
package com.zenratra.gamecode;

import org.json.JSONObject;

public interface GCActivateListener {
    void onSuccess(String cdkey, JSONObject gameCode);

    void onError(String cdkey, int code, String msg);
}
