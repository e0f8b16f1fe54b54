/*
 * Call failure that carries the server errcode beside the message; code 500 with message x prints
 * as errcode:500,errmsg:x.
 */
package cn.drabedor;

/**
 * 调用返回异常
 */
public class InvokeException extends Exception {

    public InvokeException(String errcode, String errmsg) {
        super(errmsg);
        this.errcode = errcode;
    }

    public String errcode;

    @Override
    public String toString() {
        return String.format("errcode:%s,errmsg:%s", this.errcode, this.getMessage());
    }
}
