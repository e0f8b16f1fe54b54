package cn.drabedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class InvokeMonitorTest {

    /** Records what reaches it; async, so awake runs it on the calling thread. */
    static class Recorder extends CallBack<Object> {
        final List<Object> got = new ArrayList<>();

        @Override
        public void done(Object retValue) {
            got.add(retValue);
        }

        @Override
        public void fail(InvokeException ex) {
            got.add(ex.toString());
        }

        @Override
        public void always() {
            got.add("always");
        }
    }

    @Test
    void overlappingCallbacksEachGetTheirOwnReply() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        InvokeMonitor one = InvokeMonitor.alloc(first);
        InvokeMonitor two = InvokeMonitor.alloc(second);
        long oneTid = one.tid;
        long twoTid = two.tid;

        InvokeMonitor.awake(new JSONReturn<>(twoTid, "200", null, "two"));
        InvokeMonitor.awake(new JSONReturn<>(oneTid, "200", null, "one"));

        assertEquals(Arrays.asList("one", "always"), first.got);
        assertEquals(Arrays.asList("two", "always"), second.got);
    }
}
