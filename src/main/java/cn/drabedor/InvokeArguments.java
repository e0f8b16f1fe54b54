/*
 * Builds a HashMap of call arguments; the instance initializer creates the map before any
 * constructor body runs.
 */
package cn.drabedor;

import java.util.HashMap;

/**
 调用参数构造器，支持链式调用
 */
public class InvokeArguments {

    public InvokeArguments() {
    }

    public InvokeArguments(String k, Object v) {
        args.put(k, v);
    }

    public InvokeArguments $(String k, Object v) {
        args.put(k, v);
        return this;
    }

    public HashMap<String, Object> get() {
        return args;
    }

    /**
     * Example: new InvokeArguments("a",1).$("a",2).get() holds a=2, because a repeated key
     * overwrites the earlier value.
     */
    HashMap<String, Object> args;{
        args = new HashMap<>();
    }
}
