/*
 * Holds the eight values of a request in final fields set once by the package-private constructor,
 * so an instance never changes after it is built, and each getter returns its field as stored.
 * References are kept, not copies, so the Rect and Matrix handed in stay shared with the caller,
 * and changing them later changes what the request reports. The @NonNull getters rely on the
 * builders passing non-null values, since the constructor checks nothing.
 */
package camera.process;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.utils.Exif;

/**
 * Plain value implementation of {@link ImageProcessingRequest}, built by its factories.
 */
final class SimpleImageProcessingRequest<T> extends ImageProcessingRequest<T> {
    private final T payload;
    private final Exif outputConfig;
    private final int format;
    private final Size size;
    private final Rect cropRect;
    private final int rotationDegrees;
    private final Matrix sensorToBufferMatrix;
    private final CameraCaptureResult callback;

    /**
     * The arguments are in the same order as the fields; format and rotationDegrees are plain ints
     * taken as given, with no range check.
     */
    SimpleImageProcessingRequest(T payload, Exif outputConfig, int format, Size size, Rect cropRect,
            int rotationDegrees, Matrix sensorToBufferMatrix, CameraCaptureResult callback) {
        this.payload = payload;
        this.outputConfig = outputConfig;
        this.format = format;
        this.size = size;
        this.cropRect = cropRect;
        this.rotationDegrees = rotationDegrees;
        this.sensorToBufferMatrix = sensorToBufferMatrix;
        this.callback = callback;
    }

    @NonNull
    @Override
    public T getPayload() {
        return payload;
    }

    @Override
    public Exif getOutputConfig() {
        return outputConfig;
    }

    @Override
    public int getFormat() {
        return format;
    }

    @NonNull
    @Override
    public Size getSize() {
        return size;
    }

    @NonNull
    @Override
    public Rect getCropRect() {
        return cropRect;
    }

    @Override
    public int getRotationDegrees() {
        return rotationDegrees;
    }

    @NonNull
    @Override
    public Matrix getSensorToBufferMatrix() {
        return sensorToBufferMatrix;
    }

    @NonNull
    @Override
    public CameraCaptureResult getCallback() {
        return callback;
    }
}
