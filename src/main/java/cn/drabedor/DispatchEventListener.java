/*
 * Receiver for server event documents, which WSProxy pushes to its registered listeners.
 */
package cn.drabedor;

import java.util.EventListener;

import org.bson.Document;

abstract public class DispatchEventListener  implements EventListener {

    abstract public int onDispatchEvent(Document ev);
}
