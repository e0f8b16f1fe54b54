/*
 * Tests WSProxy end to end against BackEndStub, served on a free local port. All tests share one
 * proxy, and any test that changes its sid restores it to robot-1. The tests cover throwing and
 * null-returning calls, callbacks in both modes, event fan-out to listeners with duplicate
 * registration and removal, and DriverListener's JSON output.
 */
package cn.drabedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.drabedor.stub.BackEndStub;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.glassfish.tyrus.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WSProxyTest {

    static Server server;
    static WSProxy proxy;

    @BeforeAll
    static void connect() throws Exception {
        // Binding port 0 finds a free port, and the socket is closed again so the server can bind
        // the same number.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = BackEndStub.start(port);
        proxy = new WSProxy("ws://localhost:" + port + "/ws", "robot-1");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static HashMap<String, Object> args() {
        return new InvokeArguments("a", 1).$("b", "x").get();
    }

    /** Records done, fail and always in order; the latch opens at always. */
    static class Recorder extends CallBack<Object> {
        /**
         * Async callbacks may add from another thread, so the list must be safe for concurrent
         * use.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();
        /**
         * Lets a test wait for an async call to finish, since always is the last callback to run.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        Recorder(boolean async) {
            this.async = async;
        }

        @Override
        public void done(Object retValue) {
            got.add(retValue);
        }

        @Override
        public void fail(InvokeException ex) {
            got.add(ex.errcode);
        }

        @Override
        public void always() {
            got.add("always");
            finished.countDown();
        }
    }

    @Test
    void callReturnsDataOrThrows() throws Exception {
        assertEquals(args(), proxy.Call("echo", args()));
        InvokeException ex = assertThrows(InvokeException.class, () -> proxy.Call("fly", args()));
        assertEquals("404", ex.errcode);
        // InvokeException prints as errcode:<code>,errmsg:<message>, taken from the reply's error
        // fields.
        assertEquals("errcode:404,errmsg:unknown cmd: fly", ex.toString());
    }

    @Test
    void callNoExceptionReturnsNullOnFailure() {
        assertEquals(args(), proxy.CallNoException("echo", args()));
        assertNull(proxy.CallNoException("fly", args()));
    }

    @Test
    void callBackGetsDoneOrFailThenAlways() throws Exception {
        Recorder ok = new Recorder(true);
        Recorder bad = new Recorder(true);
        // An async call gives no value back; the result reaches the Recorder later, hence the wait
        // below.
        assertNull(proxy.CallNoException(ok, "echo", args()));
        assertNull(proxy.CallNoException(bad, "fly", args()));
        // Waits for both callbacks, up to 10 seconds each.
        assertTrue(ok.finished.await(10, TimeUnit.SECONDS) && bad.finished.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(args(), "always"), ok.got);
        assertEquals(Arrays.asList("404", "always"), bad.got);

        // A sync callback has already recorded done and always when CallNoException returns its
        // data.
        Recorder sync = new Recorder(false);
        assertEquals(args(), proxy.CallNoException(sync, "echo", args()));
        assertEquals(Arrays.asList(args(), "always"), sync.got);
    }

    @Test
    void eventsReachEachListenerOnce() throws Exception {
        List<Document> events = new CopyOnWriteArrayList<>();
        DispatchEventListener listener = new DispatchEventListener() {
            @Override
            public int onDispatchEvent(Document ev) {
                events.add(ev);
                return 0;
            }
        };
        proxy.addDispatchEventListener(listener);
        // Registering the same listener twice must still deliver each event only once, as the size
        // check below requires.
        proxy.addDispatchEventListener(listener);
        try {
            // the stand-in sends the event before the reply, so it has arrived when Call returns
            proxy.setSid("robot-2");
            proxy.Call("emit", new InvokeArguments("evt", "moved").get());
        } finally {
            // Restoring the sid and removing the listener keeps later tests on the shared proxy
            // unaffected, even when the call throws.
            proxy.setSid("robot-1");
            proxy.removeDispatchEventListener(listener);
        }
        assertEquals(1, events.size());
        assertEquals("moved", events.get(0).get("evt"));
        assertEquals("robot-2", events.get(0).get("sid"));

        // After removal, a further emit must not reach the listener, so the count stays at one.
        proxy.Call("emit", new InvokeArguments("evt", "moved").get());
        assertEquals(1, events.size());
        // An emit whose args have no evt key is rejected by the back end with errcode 400.
        InvokeException ex = assertThrows(InvokeException.class, () -> proxy.Call("emit", args()));
        assertEquals("400", ex.errcode);
    }

    @Test
    void driverListenerPrintsItsContextAsJson() {
        DriverListener listener = new DriverListener(new Document("robot", "robot-1").append("arms", 2));
        // The expected text is compact JSON with keys in insertion order, robot then arms.
        assertEquals("{\"robot\":\"robot-1\",\"arms\":2}", listener.toString());
    }
}
