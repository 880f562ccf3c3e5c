/*
 * Sends game-code queries and activations as HTTP GETs to the server named by the gamecode.server
 * system property, with a new thread for each call, and hands the JSON reply back on the main
 * looper. query and activate build a path of URL-encoded parameters. get fetches and parses the
 * whole body and posts code, msg and json to a Reply lambda, which turns code 0 into the
 * listener's success call and any other code into its failure call. init must run first, because
 * get takes its main looper from the stored Context.
 */
package com.zenratra.gamecode;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

/**
 * Client of the game-code server, set by the system property gamecode.server.
 */
public class GameCodeClient {
    /**
     * code is the reply's code field, or -1 when that field is missing or the request or parsing
     * failed; in the failure case json is null.
     */
    private interface Reply {
        void on(int code, String msg, JSONObject json);
    }

    private static final GameCodeClient instance = new GameCodeClient();
    /**
     * Null until init runs; before that, get throws a NullPointerException on the caller's thread
     * while building the Handler.
     */
    private Context context;

    public static GameCodeClient getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void query(int target, String[] gameCodes, String userId, String appId, final GCQueryListener l) {
        // Joins with commas, e.g. {"A","B"} gives "A,B"; a null array gives null, which encode
        // turns into an empty codes parameter.
        String codes = gameCodes == null ? null : TextUtils.join(",", gameCodes);
        get("/query?target=" + target + "&codes=" + encode(codes) + "&userid=" + encode(userId) + "&appid=" + encode(appId),
                (code, msg, json) -> {
                    // A null listener still sends the request, and the reply is dropped.
                    if (l == null) return;
                    // A reply with no data array passes null to onSuccess.
                    if (code == 0) l.onSuccess(json.optJSONArray("data"));
                    else l.onFailed(code, msg);
                });
    }

    public void activate(String userId, final String cdkey, final GCActivateListener l) {
        get("/activate?userid=" + encode(userId) + "&cdkey=" + encode(cdkey),
                (code, msg, json) -> {
                    if (l == null) return;
                    if (code == 0) l.onSuccess(cdkey, json.optJSONObject("data"));
                    else l.onError(cdkey, code, msg);
                });
    }

    /**
     * Null becomes "" so the parameter is still sent, only empty; Uri.encode escapes commas too,
     * so "A,B" goes out as A%2CB.
     */
    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    private void get(String path, Reply reply) {
        // Read on every call, so a property set after init still takes effect.
        final String url = System.getProperty("gamecode.server", "http://localhost:8090") + path;
        // Callbacks run on the main thread whatever thread called query or activate.
        final Handler main = new Handler(context.getMainLooper());
        new Thread(() -> {
            try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // makes next() throw, which the catch turns into -1.
                JSONObject json = new JSONObject(in.useDelimiter("\\A").next());
                // A reply without a code field counts as a failure with code -1, and a missing msg
                // becomes "".
                main.post(() -> reply.on(json.optInt("code", -1), json.optString("msg"), json));
            } catch (Exception e) {
                // Connection, HTTP and JSON errors all reach the listener as -1 with the
                // exception's message.
                main.post(() -> reply.on(-1, e.getMessage(), null));
            }
        }).start();
    }
}
