/*
 * Decodes an Aztec symbol from a bitmap's black matrix with zxing's Detector and Decoder. It first
 * reads the symbol in normal orientation and, when that yields no decoded result, tries again as a
 * mirrored symbol. After a success, the detector's points go to any result point callback in the
 * hints. A Result is then built from the decoded text, raw bytes and bit count, with metadata for
 * byte segments, error correction level, total corrected errors and the symbology identifier.
 */
package app.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import com.google.zxing.aztec.AztecDetectorResult;
import com.google.zxing.aztec.decoder.Decoder;

import com.google.zxing.aztec.detector.Detector;

import com.google.zxing.common.DecoderResult;

public final class AztecReader implements Reader {

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, FormatException {

    AztecDetectorResult detectorResult = null;
    DecoderResult decoderResult = null;
    ResultPoint[] points = null;
    FormatException e = null;
    NotFoundException ne = null;
    int nbCodeWords=0;
    Detector detector = new Detector(image.getBlackMatrix());

    // First attempt: exceptions are kept rather than thrown, so the mirrored attempt can still
    // run.
    try {
        detectorResult = detector.detect(false);
        points = detectorResult.getPoints();
        nbCodeWords=detectorResult.getErrorsCorrected();
        decoderResult = new Decoder().decode(detectorResult);
    } catch (NotFoundException exception) {
        ne = exception;
    } catch (FormatException exception) {
        e = exception;
    }

    // Null whenever the first detect or decode threw.
    if (decoderResult == null) {
        
        try {
        detectorResult = detector.detect(true);
        points = detectorResult.getPoints();
        nbCodeWords=detectorResult.getErrorsCorrected();
        decoderResult = new Decoder().decode(detectorResult);
        } catch (NotFoundException  | FormatException exception) {
            // On failure, throw the exception of the first attempt if there was one.
            if (ne != null) {
                // At most one of ne and e is set, since the first try stops at its first
                // exception.
                throw ne;
            }
            if (e != null) {
                throw e;
            }
            throw exception;
        }
    }



    // points is non-null here: each attempt assigns it before decoding, and only an attempt that
    // decoded gets this far.
    if (hints != null) {
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    Result result = new Result(decoderResult.getText(),
                               decoderResult.getRawBytes(),
                               decoderResult.getNumBits(),
                               points,
                               BarcodeFormat.AZTEC,
                               System.currentTimeMillis());

    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    // ERRORS_CORRECTED holds the errors corrected in the mode message (detector) plus those
    // corrected in the data codewords (decoder).
    int nbTotal=nbCodeWords+decoderResult.getErrorsCorrected();
    result.putMetadata(ResultMetadataType.ERRORS_CORRECTED,nbTotal);
    // Prefix "]z" plus the decoder's modifier, e.g. modifier 0 gives "]z0".
    result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER,"]z"+decoderResult.getSymbologyModifier());
    return result;
  }

  

  /**
   * Keeps no state between decodes, so there is nothing to clear.
   */
  @Override
  public void reset() {
    // do nothing
  }
}
