/*
 * Reply to a call: errcode and errmsg, the data, and the tid that awake uses to find the waiting
 * monitor.
 */
package cn.drabedor;

/**
 * 服务器返回调用服务
 * 
 * @param <T> 具体返回数据类型
 */
public class JSONReturn<T> {
    // "200" 表示成功
    public String errcode;
    public String errmsg;
    public T data;
    public long tid;
    public long time;

    public JSONReturn() {}
    
    public JSONReturn(long tid, String errcode, String errmsg, T data) {
        this.errcode = errcode;
        this.errmsg = errmsg;
        this.data = data;
        this.tid = tid;
        this.time = System.currentTimeMillis();
    }

}
