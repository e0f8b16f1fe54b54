/*
 * Stand-in back end for tests and the example: not the real server that drives the robot's
 * devices, only a WebSocket endpoint that speaks WSProxy's protocol and computes each answer
 * from the request. Commands: echo, emit; anything else is answered "404".
 */
package cn.drabedor.stub;

import cn.drabedor.JSONCall;
import cn.drabedor.JSONReturn;
import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;

import javax.websocket.DeploymentException;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

@ServerEndpoint("/ws")
public class BackEndStub {

    @OnMessage
    public String onMessage(String message, Session session) throws IOException {
        JSONCall call = JSON.parseObject(message, JSONCall.class);
        JSONReturn<Object> ret;
        if ("echo".equals(call.cmd)) {
            ret = new JSONReturn<>(call.tid, "200", null, call.args);
        } else if ("emit".equals(call.cmd)) {
            if (call.args == null || !call.args.containsKey("evt")) {
                ret = new JSONReturn<>(call.tid, "400", "emit needs an evt in its args", null);
            } else {
                HashMap<String, Object> event = new HashMap<>(call.args);
                event.put("sid", call.sid);
                String text = JSON.toJSONString(event);
                for (Session open : session.getOpenSessions()) {
                    open.getBasicRemote().sendText(text);
                }
                ret = new JSONReturn<>(call.tid, "200", null, call.args);
            }
        } else {
            ret = new JSONReturn<>(call.tid, "404", "unknown cmd: " + call.cmd, null);
        }
        return JSON.toJSONString(ret);
    }

    /**
     * Serves ws://localhost:port/ws until stopped.
     */
    public static Server start(int port) throws DeploymentException {
        Server server = new Server("localhost", port, "/", null, BackEndStub.class);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        start(port);
        System.out.println("stand-in back end on ws://localhost:" + port + "/ws; Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
