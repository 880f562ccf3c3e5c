package com.lorlemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.zenratra.gamecode.GCActivateListener;
import com.zenratra.gamecode.GCQueryListener;
import com.zenratra.gamecode.YFGameCode;
import com.zenratra.gamecode.server.GameCodeServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

/** What a Unity game does with the two parts: mvn test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The in-app product ids passed to InitIAP; both are in the catalogue that initIAP stocks.
     */
    static final String[] SKUS = {"gem", "coin"};

    /** Stocks the billing stand-in's catalogue and calls InitIAP as Unity does, through JNI by name. */
    static Activity initIAP() throws Exception {
        // gem has full price details, while coin has only an id and a price, so the SkuDetails
        // getters give "" for its currency and 0 for its micros.
        GoogleBillingUtil.addToCatalogue(
                new SkuDetails("{\"productId\":\"gem\",\"title\":\"Gem\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\",\"price_amount_micros\":990000}"),
                new SkuDetails("{\"productId\":\"coin\",\"price\":\"$1.99\"}"));
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Found by name and parameter types and made accessible, so the call works whatever the
        // method's Java visibility, as the JNI call does; a change to that signature makes
        // getDeclaredMethod throw.
        Method init = PurchaseActivity.class.getDeclaredMethod("InitIAP", Context.class, String[].class, boolean.class);
        init.setAccessible(true);
        init.invoke(PurchaseActivity.Instance, activity, SKUS, true);
        return activity;
    }

    /** Starts the game-code server stand-in on a free port and points gamecode.server at it. */
    public static HttpServer startGameCodeServer() throws IOException {
        // Port 0 lets the system choose a free port; the codes file path is relative to the
        // working directory.
        HttpServer server = GameCodeServer.start(0, "stubs/gamecodes.txt");
        // The client reads this property on each request, so it must be set before the first
        // game-code call.
        System.setProperty("gamecode.server", "http://localhost:" + server.getAddress().getPort());
        return server;
    }

    /** Prints and keeps what a game-code listener gets. */
    public static class Answer implements GCQueryListener, GCActivateListener {
        /**
         * Null until a callback arrives; ask uses that as its signal that the answer has come.
         */
        private String text;

        public void onSuccess(JSONArray gameCodes) { set(gameCodes.toString()); }
        public void onFailed(int code, String msg) { set(code + " " + msg); }
        public void onSuccess(String cdkey, JSONObject gameCode) { set(gameCode.toString()); }
        public void onError(String cdkey, int code, String msg) { set(code + " " + msg); }

        private void set(String text) {
            System.out.println("game code answer: " + text);
            this.text = text;
        }
    }

    /** Makes a game-code call with a new Answer, idling the paused main looper until the answer is posted there. */
    public static String ask(Consumer<Answer> call) throws InterruptedException {
        Answer answer = new Answer();
        call.accept(answer);
        // Waits at most about 5 seconds (500 × 10 ms); the reply is posted to the paused main
        // looper, so idle() must run it here before text is set, and a timeout returns null.
        for (int i = 0; i < 500 && answer.text == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.text;
    }

    @Test
    public void run() throws Exception {
        Activity activity = initIAP();
        PurchaseActivity.Instance.Pay("gem");
        PurchaseActivity.Instance.QueryPurchases();
        System.out.println("GetCountry: " + PurchaseActivity.Instance.GetCountry());
        System.out.println("UnityPlayer received: " + UnityPlayer.messages);

        HttpServer server = startGameCodeServer();
        YFGameCode.init(activity);
        // Both cdkeys are read from stubs/gamecodes.txt; the answer lists those the server holds.
        ask(a -> YFGameCode.queryDefault(new String[]{"GIFT-1001", "GIFT-1002"}, a));
        ask(a -> YFGameCode.activate("player1", "GIFT-1001", a));
        // The same cdkey a second time is refused; YFGameCodeTest expects code 202 for this.
        ask(a -> YFGameCode.activate("player1", "GIFT-1001", a));
        ask(a -> YFGameCode.queryByUserid("player1", a));
        server.stop(0);
    }
}
