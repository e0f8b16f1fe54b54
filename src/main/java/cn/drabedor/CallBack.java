/*
 * Typed callback: doneInner casts the untyped reply data to T and hands it to done.
 */
package cn.drabedor;

/**
 * 调用返回对象，用于异步模式调用后的回调
 * @param <T> Return value type
 */
abstract public class CallBack<T> extends CallBackInner {

    Object state = null;

    public CallBack() {
    }

    public CallBack(Object state) {
        this.state = state;
    }

    abstract public void done(T retValue);

    @Override
    public void doneInner(Object retValue) {
        this.done((T) retValue);
    }
}
