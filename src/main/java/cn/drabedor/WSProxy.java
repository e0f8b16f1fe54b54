/*
 * Client endpoint that sends calls to a server over WebSocket and routes what comes back. The
 * constructor connects, and onOpen stores the session that every call writes to. Each call takes a
 * monitor from InvokeMonitor and sends a JSON object with cmd, args, time, sid and the monitor's
 * tid. It then waits for the reply, or returns at once when given an async callback. onMessage
 * passes messages with an evt key to the registered listeners and hands the rest to
 * InvokeMonitor.awake, which wakes the waiter or runs the callback.
 */
package cn.drabedor;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.bson.Document;

/**
* 代理类，通过WebSocket代理后台对象
*/
@ClientEndpoint
public class WSProxy {

    /**
     * The container calls onOpen on this same object, which sets session; calls need that to have
     * happened first.
     */
    public WSProxy(String url, String sid) throws Exception {
        this.sid = sid;

        ContainerProvider.getWebSocketContainer().connectToServer(this, new URI(url));
    }

    /**
     * Returns the reply data when errcode is "200"; any other code becomes an InvokeException
     * carrying the server message.
     */
    public Object Call(String cmd, HashMap args) throws Exception {

        InvokeMonitor monitor = InvokeMonitor.alloc();
        StringBuilder json = new StringBuilder();
        // The tid written is the monitor's own; the reply's tid selects the monitor in awake.
        json.append("{\"cmd\":").append(JSON.toJSONString(cmd)).append(",").append("\"args\":").append(JSON.toJSONString(args)).
                append(",\"time\":").append(System.currentTimeMillis()).append(",\"sid\":").append(JSON.toJSONString(sid)).
                append(",\"tid\":").append(monitor.tid).append("}");
        this.session.getBasicRemote().sendText(json.toString());

        // Waits up to DEFAULT_TIMEOUT_SECONDS, which is 10, for the reply, else throws
        // TimeoutException.
        JSONReturn ret = monitor.monitor();
        if (!"200".equals(ret.errcode)) {
            throw new InvokeException(ret.errcode, ret.errmsg);
        }

        return ret.data;
    }

    /**
     * Sends the same request as Call, but a failed send, a timeout or a non-200 reply yields null;
     * only send and wait errors are logged.
     */
    public Object CallNoException(String cmd, HashMap args) {

        InvokeMonitor monitor = InvokeMonitor.alloc();
        StringBuilder json = new StringBuilder();
        json.append("{\"cmd\":").append(JSON.toJSONString(cmd)).append(",").append("\"args\":").append(JSON.toJSONString(args)).
                append(",\"time\":").append(System.currentTimeMillis()).append(",\"sid\":").append(JSON.toJSONString(sid)).
                append(",\"tid\":").append(monitor.tid).append("}");
        try {
            this.session.getBasicRemote().sendText(json.toString());

            JSONReturn ret = monitor.monitor();
            if (!"200".equals(ret.errcode)) {
                return null;
            }

            return ret.data;

        } catch (Exception ex) {
            Logger.getLogger(WSProxy.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Example: with a sync callback and reply errcode "404", the InvokeException goes to fail,
     * then always runs, and null is returned.
     */
    public Object CallNoException(CallBackInner callback, String cmd, HashMap args) {
        Object retValue = null;
        try {
            InvokeMonitor monitor = InvokeMonitor.alloc(callback);
            StringBuilder json = new StringBuilder();
            json.append("{\"cmd\":").append(JSON.toJSONString(cmd)).append(",").append("\"args\":").append(JSON.toJSONString(args)).
                    append(",\"time\":").append(System.currentTimeMillis()).append(",\"sid\":").append(JSON.toJSONString(sid)).
                    append(",\"tid\":").append(monitor.tid).append("}");
            this.session.getBasicRemote().sendText(json.toString());

            // For an async callback the reply is handled later by awake, which calls doneInner or
            // fail and then always; null is returned here.
            if (callback != null && callback.async) {
                return retValue;
            }

            JSONReturn ret = monitor.monitor();
            if (!"200".equals(ret.errcode)) {
                throw new InvokeException(ret.errcode, ret.errmsg);
            }
            retValue = ret.data;
            // If doneInner throws, retValue is already set, so fail is called and the data is
            // still returned.
            if (callback != null) {
                callback.doneInner(ret.data);
            }

            return ret.data;

        } catch (Exception ex) {
            // Other exceptions, such as a timeout, are reported with errcode "500" and the
            // exception text.
            InvokeException myex = ex instanceof InvokeException ? (InvokeException) ex
                    : new InvokeException("500", ex.toString());
            if (callback != null) {
                callback.fail(myex);
            }
        } finally {
            // Only sync callbacks get always here, since awake calls it for async ones.
            if (callback != null && callback.async == false) {
                callback.always();
            }
        }
        return retValue;
    }

    public void setSid(String id) {
        this.sid = id;
    }

    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
    }

    @OnClose
    public void onClose() {
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        Document doc = JSON.parseObject(message, Document.class);
        // Event documents go to every listener in turn under the listeners lock; their return
        // values are ignored.
        if (doc.containsKey("evt")) {
            synchronized (this.listeners) {
                Iterator<DispatchEventListener> iter = this.listeners.iterator();
                while (iter.hasNext()) {
                    DispatchEventListener listener = iter.next();
                    listener.onDispatchEvent(doc);
                }
            }
        } else {
            // The message is parsed again as JSONReturn so awake can read errcode, data and tid.
            JSONReturn ret = JSON.parseObject(message, JSONReturn.class);
            InvokeMonitor.awake(ret);
        }
    }

    public void addDispatchEventListener(DispatchEventListener listener) {
        synchronized (this.listeners) {
            // Adding a listener twice keeps one entry.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public void removeDispatchEventListener(DispatchEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    private final Collection<DispatchEventListener> listeners = new HashSet<>();
    private Session session = null;
    private String sid = null;
}
