package app.dialog;

import com.alipay.sdk.m.c0.e;

import java.util.Iterator;
import java.util.Stack;

public class CallbackStack {

    public Stack<e> stack = new Stack<e>();

    /**
     * Calls b() on each entry from the first pushed to the last, then empties the stack.
     */
    public void finishAll() {
        if (isEmpty() == true) {
            return;
        }

        e callback;
        Iterator<e> iter = stack.iterator();
        while (iter.hasNext()) {
            callback = iter.next();
            callback.b();
        }
        stack.clear();
    }

    public void push(e value) {
        stack.push(value);
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * Throws EmptyStackException when empty, so check isEmpty first.
     */
    public e pop() {
        return stack.pop();
    }

}
