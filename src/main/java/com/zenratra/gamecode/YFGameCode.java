/*
 * Static front end to the GameCodeClient singleton. init must be given a non-null context and
 * passes on its application context. Each query or activate call first rejects empty input by
 * reporting code 104 to the listener, if there is one, before forwarding. Queries are told apart
 * by a target number: 1 for a list of codes, 2 for a user id and 3 for a condition.
 */
package com.zenratra.gamecode;

import android.content.Context;
import android.text.TextUtils;

public class YFGameCode {

    private static void query(int target, String[] gameCodes, String userId, String appId, final GCQueryListener l){
        GameCodeClient.getInstance().query(target, gameCodes, userId, appId, l);
    }

    public static void queryDefault(final String[] gameCodes, final GCQueryListener l){
        if(gameCodes == null || gameCodes.length == 0){
            if(l != null){
                l.onFailed(104, "cdkeyArray is null");
            }
            return;
        }
        query(1, gameCodes, null, null, l);
    }

    public static void queryByUserid(String userId, final GCQueryListener l){
        if(TextUtils.isEmpty(userId)){
            if(l != null){
                l.onFailed(104, "userid is null");
            }
            return;
        }
        query(2, null, userId, null, l);
    }

    public static void queryByCondition(String condition, final GCQueryListener l){
        if(TextUtils.isEmpty(condition)){
            if(l != null){
                l.onFailed(104, "condition is null");
            }
            return;
        }
        // The condition travels in the appId parameter of query.
        query(3, null, null, condition, l);
    }

    public static void activate(String userId, String cdkey, final GCActivateListener l){
        if(TextUtils.isEmpty(cdkey)){
            if(l != null){
                l.onError(cdkey, 104, "cdkey is null");
            }
            return;
        }

        GameCodeClient.getInstance().activate(userId, cdkey, l);
    }

    public static void init(Context context){
        if(context == null){
            throw new RuntimeException("Context is null!");
        }
        GameCodeClient.getInstance().init(context.getApplicationContext());
    }

    public static String getVersion(){
        return "1.0.0";
    }
}
