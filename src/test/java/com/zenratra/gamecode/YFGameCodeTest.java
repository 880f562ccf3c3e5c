package com.zenratra.gamecode;

import static com.lorlemex.Example.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorlemex.Example;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YFGameCodeTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Example.startGameCodeServer();
        YFGameCode.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so that a later test does not pick up the port of this stopped server.
        System.clearProperty("gamecode.server");
    }

    private static String cdkeys(String json) {
        // Reduces each code object to its cdkey, matching up to the first }, e.g.
        // [{"cdkey":"A","appid":"x"}] becomes [A].
        return json.replaceAll("\\{\"cdkey\":\"([^\"]*)\"[^}]*}", "$1");
    }

    @Test
    public void queryDefaultAnswersTheListedCodes() throws Exception {
        // NONE is not in the file, so only the two listed codes come back.
        assertEquals("[GIFT-1001,GIFT-2001]", cdkeys(ask(a -> YFGameCode.queryDefault(new String[]{"GIFT-1001", "GIFT-2001", "NONE"}, a))));
    }

    @Test
    public void activateOnceOnlyThenQueryByUserid() throws Exception {
        assertTrue(ask(a -> YFGameCode.activate("u1", "GIFT-1002", a)).contains("\"content\":\"500 coins\""));
        // The first activation bound GIFT-1002 to u1, so another user gets 202.
        assertEquals("202 cdkey already used", ask(a -> YFGameCode.activate("u2", "GIFT-1002", a)));
        assertEquals("201 cdkey not found", ask(a -> YFGameCode.activate("u1", "NONE", a)));
        assertEquals("[GIFT-1002]", cdkeys(ask(a -> YFGameCode.queryByUserid("u1", a))));
    }

    @Test
    public void queryByConditionAnswersTheCodesOfThatApp() throws Exception {
        assertEquals("[GIFT-1001,GIFT-1002]", cdkeys(ask(a -> YFGameCode.queryByCondition("app1", a))));
    }

    @Test
    public void emptyArgumentsAnswer104() throws Exception {
        // Each empty or null argument gives code 104 with a message naming it, and init(null)
        // throws.
        assertEquals("104 cdkeyArray is null", ask(a -> YFGameCode.queryDefault(new String[0], a)));
        assertEquals("104 userid is null", ask(a -> YFGameCode.queryByUserid("", a)));
        assertEquals("104 condition is null", ask(a -> YFGameCode.queryByCondition(null, a)));
        assertEquals("104 cdkey is null", ask(a -> YFGameCode.activate("u1", "", a)));
        assertThrows(RuntimeException.class, () -> YFGameCode.init(null));
        assertEquals("1.0.0", YFGameCode.getVersion());
    }

    @Test
    public void noServerAnswersMinusOne() throws Exception {
        server.stop(0);
        // With the server stopped the connection fails, and the client reports -1 plus the
        // exception's message.
        assertTrue(ask(a -> YFGameCode.queryByCondition("app1", a)).startsWith("-1 "));
    }
}
