package com.lorlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.yifants.sdk.purchase.GoogleBillingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private final PurchaseActivity unity = PurchaseActivity.Instance;
    private final GoogleBillingUtil billing = GoogleBillingUtil.getInstance();

    @Before
    public void setUp() {
        unity.mAutoConsumeEnabled = true;
        GoogleBillingUtil.setBuyerPays(false);
        UnityPlayer.messages.clear();
    }

    @After
    public void consumeOwned() {
        for (Purchase p : billing.queryPurchasesInApp()) billing.consumeAsync(p.getPurchaseToken());
    }

    /**
     * Clears first so only the messages sent by call come back; the result is the live shared
     * list, so it must be read before the next call.
     */
    private List<String> sent(Runnable call) {
        UnityPlayer.messages.clear();
        call.run();
        return UnityPlayer.messages;
    }

    @Test
    public void initIAPSendsCountryAndPrices() throws Exception {
        Example.initIAP();
        // Each price is sent as sku*price in the order of SKUS, followed by the country.
        assertEquals(List.of("GoogleIAP.JavaCallGetPrice(gem*$0.99)", "GoogleIAP.JavaCallGetPrice(coin*$1.99)",
                "GoogleIAP.JavaCallGetCountry(US)"), UnityPlayer.messages);
    }

    @Test
    public void paidPurchaseIsDeliveredAndConsumed() throws Exception {
        Example.initIAP();
        GoogleBillingUtil.setBuyerPays(true);
        List<String> sent = sent(() -> unity.Pay("gem"));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("GoogleIAP.JavaCallConsumePurchase\\(\\{\"orderId\":\"GPA\\.\\w+\",\"price\":\"\\$0.99\","
                + "\"priceAmountMicros\":\"990000\",\"priceCurrencyCode\":\"USD\",\"productId\":\"gem\"}\\)"));
        // Auto-consume removed the order, so nothing stays owned.
        assertTrue(billing.queryPurchasesInApp().isEmpty());
    }

    @Test
    public void unpaidOrUnknownPurchaseIsReported() throws Exception {
        Example.initIAP();
        // An unpaid gem counts as a cancel; sword is not in the catalogue, which gives code 4.
        assertEquals(List.of("GoogleIAP.JavaCallPayCanceled()"), sent(() -> unity.Pay("gem")));
        assertEquals(List.of("GoogleIAP.JavaCallPayFailed(4)"), sent(() -> unity.Pay("sword")));
    }

    @Test
    public void ownedPurchasesAreQueriedThenRefusedWith7AndConsumed() throws Exception {
        // Off so that the two paid orders stay owned for QueryPurchases to report.
        unity.mAutoConsumeEnabled = false;
        Example.initIAP();
        GoogleBillingUtil.setBuyerPays(true);
        unity.Pay("gem");
        unity.Pay("coin");
        List<String> sent = sent(unity::QueryPurchases);
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).contains("\"productId\":\"gem\""));
        assertTrue(sent.get(1).contains("\"productId\":\"coin\""));
        // gem is still owned, so a second purchase fails with 7; afterwards exactly one order is
        // left owned.
        assertEquals(List.of("GoogleIAP.JavaCallPayFailed(7)"), sent(() -> unity.Pay("gem")));
        assertEquals(1, billing.queryPurchasesInApp().size());
    }

    @Test
    public void showToastAndTestFun() throws Exception {
        Example.initIAP();
        unity.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what TestFun prints, then restored before asserting.
        System.setOut(new PrintStream(printed));
        PurchaseActivity.TestFun();
        System.setOut(out);
        assertEquals("PurchaseActivity::TestFun()", printed.toString().trim());
    }
}
