/*
 * Decodes an Aztec symbol from a binary image with at most two detect-and-decode attempts: first
 * with the detector's flag false, then with it true only if the first yields no data. The decoded
 * text, raw bytes and corner points become a Result. The corner points also go to an optional
 * callback taken from the hints. Byte segments and the error correction level are attached as
 * metadata when present. Checked failures escape through rethrow, since these decode methods
 * declare no exceptions.
 */
package aztec;

import com.google.zxing.common.DecoderResult;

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

public final class AztecReader implements Reader {

  @Override
  public Result decode(BinaryBitmap image) {
    // Null hints means no point callback is looked up.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints) {
    try {
      // The same detector serves both decoding attempts below.
      Detector detector = new Detector(image.getBlackMatrix());
      DecoderResult decodedData = null;
      ResultPoint[] points = null;
      NotFoundException notFoundError = null;
      FormatException formatError = null;

      try {
        // Lets the compiler accept the catch clauses below
        if (false) {
          throw (NotFoundException) null;
        }
        if (false) {
          throw (FormatException) null;
        }
        // If detection succeeds but decoding throws, points keeps these corners until the second
        // attempt replaces them.
        AztecDetectorResult detectorResult = detector.detect(false);
        points = detectorResult.getPoints();
        Decoder decoder = new Decoder();
        decodedData = decoder.decode(detectorResult);
      } catch (NotFoundException e) {
        notFoundError = e;
      } catch (FormatException e) {
        formatError = e;
      }

      if (decodedData == null) {
        try {
          if (false) {
            throw (NotFoundException) null;
          }
          if (false) {
            throw (FormatException) null;
          }
          AztecDetectorResult detectorResult = detector.detect(true);
          points = detectorResult.getPoints();
          Decoder decoder = new Decoder();
          decodedData = decoder.decode(detectorResult);
        } catch (NotFoundException | FormatException e) {
          // Report the failure of the first attempt if there was one
          if (notFoundError != null) {
            throw notFoundError;
          }
          if (formatError != null) {
            throw formatError;
          }
          // Only reached when the first attempt returned no data without throwing.
          throw e;
        }
      }

      // The callback gets every corner of whichever attempt succeeded; points is set whenever
      // decodedData is, because it is assigned first.
      if (hints != null) {
        ResultPointCallback pointCallback = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
        if (pointCallback != null) {
          for (int i = 0, length = points.length; i < length; i++) {
            ResultPoint point = points[i];
            pointCallback.foundPossibleResultPoint(point);
          }
        }
      }

      Result result = new Result(decodedData.getText(), decodedData.getRawBytes(), decodedData.getNumBits(), points, BarcodeFormat.AZTEC, System.currentTimeMillis());

      List<byte[]> byteSegments = decodedData.getByteSegments();
      if (byteSegments != null) {
        result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decodedData.getECLevel();
      if (ecLevel != null) {
        result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      return result;
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @Override
  public void reset() {
    // do nothing
  }

  // Rethrows checked exceptions that the interface method does not declare
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is erased at run time, so
    // the original checked exception propagates unchanged without being declared. The method never
    // returns; its return type only lets callers write throw rethrow(e) to end a branch.
    throw (T) thrown;
  }

}
