/*
 * Function whose apply may throw ImageCaptureException.
 */
package camera.process;

import androidx.camera.core.ImageCaptureException;

public interface ThrowingFunction<I, O> {

    /**
     * 等价于 {@link Function#apply} 但允许抛出异常
     */
    O apply(I input) throws ImageCaptureException;
}
