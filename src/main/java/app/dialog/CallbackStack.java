package app.dialog;

import com.alipay.sdk.m.x.e_2;

import java.util.Iterator;
import java.util.Stack;

public class CallbackStack {

    public Stack<e_2> stack = new Stack<e_2>();

    /**
     * Calls c() on each entry from the first pushed to the last, then empties the stack.
     */
    public void finishAll() {
        if (isEmpty() == true) {
            return;
        }

        e_2 callback;
        Iterator<e_2> iter = stack.iterator();
        while (iter.hasNext()) {
            callback = iter.next();
            callback.c();
        }
        stack.clear();
    }

    public void push(e_2 value) {
        stack.push(value);
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /**
     * Throws EmptyStackException when empty, so check isEmpty first.
     */
    public e_2 pop() {
        return stack.pop();
    }

}
