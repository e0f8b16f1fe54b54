/*
 * Runs a sample session against the WebSocket back end through WSProxy, with the url taken from
 * the first argument if given. It makes plain calls that return data or throw InvokeException, the
 * exception-free variant, and callback calls in async and sync modes. It then registers an event
 * listener and emits events before and after a session id change.
 */
import cn.drabedor.CallBack;
import cn.drabedor.DispatchEventListener;
import cn.drabedor.DriverListener;
import cn.drabedor.InvokeArguments;
import cn.drabedor.InvokeException;
import cn.drabedor.WSProxy;

import org.bson.Document;

/**
 * Drives the stand-in back end (stubs/) through WSProxy; the url is the first argument.
 */
public class Example {

    /**
     * Builds a callback that prints each outcome under the given name; async decides whether the
     * callbacks run after CallNoException returns or before it.
     */
    static CallBack<Object> printing(final String name, boolean async) {
        CallBack<Object> callBack = new CallBack<Object>() {
            @Override
            public void done(Object retValue) {
                System.out.println(name + " done: " + retValue);
            }

            @Override
            public void fail(InvokeException ex) {
                System.out.println(name + " fail: " + ex);
            }

            @Override
            public void always() {
                System.out.println(name + " always");
            }
        };
        callBack.async = async;
        return callBack;
    }

    public static void main(String[] args) throws Exception {
        // The default matches the port and path that BackEndStub's main serves when run without
        // arguments.
        String url = args.length > 0 ? args[0] : "ws://localhost:8025/ws";
        WSProxy proxy = new WSProxy(url, "robot-1");

        System.out.println("echo: " + proxy.Call("echo", new InvokeArguments("a", 1).$("b", "x").get()));
        try {
            // The back end answers any command other than echo and emit with errcode 404, so Call
            // throws here.
            proxy.Call("fly", new InvokeArguments().get());
        } catch (InvokeException ex) {
            System.out.println("caught " + ex);
        }
        System.out.println("CallNoException: " + proxy.CallNoException("fly", new InvokeArguments().get()));

        // With async set, CallNoException returns null at once and the printed callbacks follow
        // later.
        System.out.println("async returns: "
                + proxy.CallNoException(printing("async", true), "echo", new InvokeArguments("n", 2).get()));
        // With async off, the callbacks have already run when the call returns.
        System.out.println("sync returns: "
                + proxy.CallNoException(printing("sync", false), "fly", new InvokeArguments().get()));

        proxy.addDispatchEventListener(new DispatchEventListener() {
            @Override
            public int onDispatchEvent(Document ev) {
                System.out.println("event: " + ev.toJson());
                return 0;
            }
        });
        // The back end sends the event to every open session before the reply, so the listener
        // prints it before Call returns.
        proxy.Call("emit", new InvokeArguments("evt", "arm.moved").$("x", 10).get());
        // The back end copies the calling sid into each event, so the next event carries robot-2.
        proxy.setSid("robot-2");
        proxy.Call("emit", new InvokeArguments("evt", "arm.moved").$("x", 20).get());

        System.out.println("listener: " + new DriverListener(new Document("robot", "robot-2").append("arms", 2)));
    }
}
