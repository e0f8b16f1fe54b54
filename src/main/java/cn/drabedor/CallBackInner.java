/*
 * Base for reply callbacks, with a success step, a failure step and a final step; async is on by
 * default.
 */
package cn.drabedor;

/**
 * 调用返回对象，用于异步模式调用后的回调
 */
abstract public class CallBackInner {
    // 异步模式标志
    public boolean async = true;
    
    abstract public void doneInner(Object retValue);
    public abstract void fail(InvokeException ex);
    public abstract void always();

}
