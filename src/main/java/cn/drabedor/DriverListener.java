/*
 * Listener that holds a context document; defaultProc does nothing, and toString renders the
 * context as JSON text.
 */
package cn.drabedor;

import com.alibaba.fastjson.JSON;

import java.util.EventListener;

import org.bson.Document;

/**
 * 事件监听者
 */
public class DriverListener implements EventListener {

    public Document context;

    public DriverListener(Document ctx) {
        context = ctx;
    }

    public void defaultProc(Document js) throws Exception {
    }

    @Override
    public String toString() {
        return JSON.toJSONString(context);
    }
}
