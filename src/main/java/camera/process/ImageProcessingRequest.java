package camera.process;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;

import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.utils.Exif;
import androidx.camera.core.impl.utils.TransformUtils;
import androidx.camera.core.internal.utils.ImageUtil;
import androidx.core.util.Preconditions;

/**
 * Input to an image processing step. It holds a payload of type T with its format, size, crop
 * rectangle, rotation, sensor-to-buffer matrix and callback. All factories build a
 * SimpleImageProcessingRequest.
 */
public abstract class ImageProcessingRequest<T> {

    /**
     * 创建一个 {@link Bitmap} 类型的请求.
     *
     * @param bitmap             {@link Bitmap} 类型 payload.
     * @param outputConfig       图片的 Exif 信息.
     * @param cropRect           初始的裁剪区域. See {@link #getCropRect()}.
     * @param rotationDegrees    初始的旋转角度. See {@link #getRotationDegrees()}.
     * @param sensorToBufferTransform 从 Sensor 到输出 buffer 的变换矩阵. See {@link #getSensorToBufferMatrix()}.
     * @param callback           请求回调. See {@link #getCallback()}.
     */
    public static ImageProcessingRequest<Bitmap> of(
            @NonNull Bitmap bitmap,
            Exif outputConfig,
            @NonNull Rect cropRect,
            int rotationDegrees,
            @NonNull Matrix sensorToBufferTransform,
            @NonNull CameraCaptureResult callback) {
        // 42 即 ImageFormat.FLEX_RGBA_8888
        return new SimpleImageProcessingRequest<>(bitmap, outputConfig, 42,
                new Size(bitmap.getWidth(), bitmap.getHeight()), cropRect, rotationDegrees,
                sensorToBufferTransform, callback);
    }

    /**
     * 创建一个 {@link ImageProxy} 类型的请求，Size 取自图片本身.
     *
     * @param image              {@link ImageProxy} 类型的 payload.
     * @param outputConfig       图片的 Exif 信息, JPEG 图片时不能为空.
     * @param cropRect           初始的裁剪区域. See {@link #getCropRect()}.
     * @param rotationDegrees    初始的旋转角度. See {@link #getRotationDegrees()}.
     * @param sensorToBufferTransform 从 Sensor 到输出 buffer 的变换矩阵. See {@link #getSensorToBufferMatrix()}.
     * @param callback           请求回调. See {@link #getCallback()}.
     */
    public static ImageProcessingRequest<ImageProxy> ofImage(
            @NonNull ImageProxy image,
            Exif outputConfig,
            @NonNull Rect cropRect,
            int rotationDegrees,
            @NonNull Matrix sensorToBufferTransform,
            @NonNull CameraCaptureResult callback) {
        // The size is read from the image itself, so it always matches the payload's width and
        // height.
        Size size = new Size(image.getWidth(), image.getHeight());
        // Delegates so that the JPEG Exif check below also applies on this path.
        return ofImageWithSize(image, outputConfig, size, cropRect, rotationDegrees,
                sensorToBufferTransform, callback);
    }

    /**
     * 创建一个 {@link ImageProxy} 类型的请求，并且指定 Size.
     *
     * @param image              {@link ImageProxy} 类型的 payload.
     * @param outputConfig       图片的 Exif 信息, JPEG 图片时不能为空.
     * @param size               payload 的 Size.
     * @param cropRect           初始的裁剪区域. See {@link #getCropRect()}.
     * @param rotationDegrees    初始的旋转角度. See {@link #getRotationDegrees()}.
     * @param sensorToBufferTransform 从 Sensor 到输出 buffer 的变换矩阵. See {@link #getSensorToBufferMatrix()}.
     * @param callback           请求回调. See {@link #getCallback()}.
     */
    public static ImageProcessingRequest<ImageProxy> ofImageWithSize(
            @NonNull ImageProxy image,
            Exif outputConfig,
            @NonNull Size size,
            @NonNull Rect cropRect,
            int rotationDegrees,
            @NonNull Matrix sensorToBufferTransform,
            @NonNull CameraCaptureResult callback) {
        // JPEG payloads need Exif data, so outputConfig is checked with Preconditions.checkNotNull. Other
        // formats may pass null.
        if (ImageUtil.isJpegFormats(image.getFormat())) {
            Preconditions.checkNotNull(outputConfig, "JPEG image must have Exif.");
        }
        // The format comes from the image, so it cannot disagree with the payload.
        return new SimpleImageProcessingRequest<>(image, outputConfig, image.getFormat(), size, cropRect, rotationDegrees,
                sensorToBufferTransform, callback);
    }

    /**
     * 创建 一个 byte[] 类型的请求.
     *
     * @param bytes              byte[] 类型的 payload.
     * @param outputConfig       图片的 Exif 信息.
     * @param format             {@code bytes} 的图片格式.
     * @param size               payload 的 Size.
     * @param cropRect           初始的裁剪区域. See {@link #getCropRect()}.
     * @param rotationDegrees    初始的旋转角度. See {@link #getRotationDegrees()}.
     * @param sensorToBufferTransform 从 Sensor 到输出 buffer 的变换矩阵. See {@link #getSensorToBufferMatrix()}.
     * @param callback           请求回调. See {@link #getCallback()}.
     */
    public static ImageProcessingRequest<byte[]> ofBytes(
            @NonNull byte[] bytes,
            Exif outputConfig,
            int format,
            @NonNull Size size,
            @NonNull Rect cropRect,
            int rotationDegrees,
            @NonNull Matrix sensorToBufferTransform,
            @NonNull CameraCaptureResult callback) {
        // The format is taken as given by the caller. Unlike ofImageWithSize, no Exif check is
        // made here, so outputConfig may be null whatever the format.
        return new SimpleImageProcessingRequest<>(bytes, outputConfig, format, size, cropRect, rotationDegrees,
                sensorToBufferTransform, callback);
    }


    /**
     * 要处理的图片数据.
     */
    @NonNull
    public abstract T getPayload();

    /**
     * 图片的 Exif 信息.
     */
    public abstract Exif getOutputConfig();

    /**
     * payload 的图片格式.
     */
    public abstract int getFormat();

    /**
     * {@link #getPayload()} 的尺寸.
     */
    @NonNull
    public abstract Size getSize();

    /**
     * 裁剪矩形.
     */
    @NonNull
    public abstract Rect getCropRect();

    /**
     * 旋转的角度.
     */
    public abstract int getRotationDegrees();

    /**
     * 从 Sensor 坐标到 buffer 坐标的变换矩阵.
     */
    @NonNull
    public abstract Matrix getSensorToBufferMatrix();

    /**
     * 请求回调.
     */
    @NonNull
    public abstract CameraCaptureResult getCallback();


    /**
     * 裁剪矩形是否等于 Size.
     */
    public boolean isRectEqualToSize() {
        // Compares the crop rectangle with the payload size: equal when TransformUtils finds no cropping.
        return !TransformUtils.hasCropping(getCropRect(), getSize());
    }
}
