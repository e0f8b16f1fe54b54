/*
 * Fields of a call request, matching the keys WSProxy writes into its JSON text.
 */
package cn.drabedor;

import java.util.HashMap;

/**
 * 调用请求的JSON对象
 */
public class JSONCall {

    public String sid = "";
    public String evt = "";
    public String cmd = "";
    public long time;
    public long tid;
    public HashMap<String, Object> args;
}
