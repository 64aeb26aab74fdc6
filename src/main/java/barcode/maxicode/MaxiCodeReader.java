/*
 * Decodes a MaxiCode symbol from an image that holds only the symbol. It resamples the image into
 * a 30-by-33 module grid and passes that grid to the zxing MaxiCode Decoder. Only calls that carry
 * the PURE_BARCODE hint are decoded; without it, or without any hints, decode throws
 * NotFoundException. The result carries the decoded text, the raw bytes, an empty point array and,
 * when the decoder reports one, the error-correction level.
 */
package barcode.maxicode;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

public final class MaxiCodeReader implements Reader {
   private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
   private final Decoder decoder = new Decoder();

   /**
    * Maps each grid cell to one image pixel inside the bounding box of all black pixels. A null
    * box, meaning the image has no black pixels, becomes NotFoundException.
    */
   private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {
      int[] enclosingRectangle = image.getEnclosingRectangle();
      if(enclosingRectangle == null) {
         throw NotFoundException.getNotFoundInstance();
      } else {
         int left = enclosingRectangle[0];
         int top = enclosingRectangle[1];
         int width = enclosingRectangle[2];
         int height = enclosingRectangle[3];
         BitMatrix bits = new BitMatrix(30, 33);

         // Sample the centre of each module; odd rows are offset by half a module
         for(int y = 0; y < 33; ++y) {
            int iy = top + (y * height + height / 2) / 33;

            for(int x = 0; x < 30; ++x) {
               // Example with a 60-pixel-wide box: column x samples pixel left+2x+1 on even rows
               // and left+2x+2 on odd rows, which shifts odd rows right by half a module.
               if(image.get(left + (x * width + width / 2 + width * (y & 1) / 2) / 30, iy)) {
                  bits.set(x, y);
               }
            }
         }

         return bits;
      }
   }

   @Override
   public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
      return this.decode(image, null);
   }

   @Override
   public Result decode(BinaryBitmap image, Map hints) throws ChecksumException, FormatException, NotFoundException {
      // Only the presence of the hint key matters, not its value; checksum and format errors from
      // the decoder pass through unchanged.
      if(hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
         BitMatrix bits = extractPureBits(image.getBlackMatrix());
         DecoderResult decoderResult = this.decoder.decode(bits, hints);
         Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), NO_POINTS, BarcodeFormat.MAXICODE);
         String ecLevel = decoderResult.getECLevel();
         if(ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
         }

         return result;
      } else {
         throw NotFoundException.getNotFoundInstance();
      }
   }

   @Override
   public void reset() {}
}
