/*
 * Receives a game-code query's array of code objects, or an error code and message.
 */
package com.zenratra.gamecode;

import org.json.JSONArray;

public interface GCQueryListener {
    void onSuccess(JSONArray gameCodes);

    void onFailed(int code, String msg);
}
