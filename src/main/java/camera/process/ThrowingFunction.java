package camera.process;

import camera.error.ProcessingException;

public interface ThrowingFunction<I, O> {

    /**
     * 等价于 {@link Function#apply} 但允许抛出异常
     */
    O apply(I input) throws ProcessingException;
}
