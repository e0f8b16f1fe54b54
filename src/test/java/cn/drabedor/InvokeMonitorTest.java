/*
 * Checks that InvokeMonitor routes each reply to the callback whose tid it carries. Two monitors
 * are allocated, and their replies are delivered through awake in reverse order.
 */
package cn.drabedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class InvokeMonitorTest {

    @Test
    void overlappingCallbacksEachGetTheirOwnReply() {
        WSProxyTest.Recorder first = new WSProxyTest.Recorder(true);
        WSProxyTest.Recorder second = new WSProxyTest.Recorder(true);
        InvokeMonitor one = InvokeMonitor.alloc(first);
        InvokeMonitor two = InvokeMonitor.alloc(second);

        // async callbacks run inside awake, on this thread
        InvokeMonitor.awake(new JSONReturn<>(two.tid, "200", null, "two"));
        // Answering the first monitor last shows that matching is by tid, not by order of
        // allocation.
        InvokeMonitor.awake(new JSONReturn<>(one.tid, "200", null, "one"));

        assertEquals(Arrays.asList("one", "always"), first.got);
        assertEquals(Arrays.asList("two", "always"), second.got);
    }
}
