/*
 * Reads codeword bytes from a bitmap, corrects them with Reed-Solomon in blocks, and builds a
 * result from the corrected data bytes. The first 20 bytes (10 data, 10 error-correction) are
 * corrected as one block so that the mode in the low nibble of byte 0 is read from corrected data.
 * That mode then decides how the next 124 bytes split between data and error correction, and they
 * are corrected as two interleaved halves. Only data bytes reach ResultFactory.
 */
package app.barcode.decoder;

import barcodecommon.BinaryBitmap;
import barcodecommon.DecodedData;

import reedsolomon.GenericGf;
import reedsolomon.ReedSolomonDecoder;
import reedsolomon.ReedSolomonException;

import java.util.Map;

import barcode.ChecksumException;
import barcode.FormatError;

public final class ErrorCorrectingDecoder {
    private final ReedSolomonDecoder rsDecoder = new ReedSolomonDecoder(GenericGf.field64);

    // mode 0 corrects all codewords, mode 1 and 2 correct the even or odd interleaved half
    private void correctInterleaved(byte[] codewordBytes, int start, int dataCount, int ecCount, int mode) throws ChecksumException {
        int index;
        int total = dataCount + ecCount;
        int divisor = mode == 0 ? 1 : 2;
        // Example: mode 1 with 84 data and 40 error-correction codewords gives 124 in total, so 62
        // slots hold the even positions 0, 2, ..., 122, and decode is told that 20 of them are
        // error-correction symbols.
        int[] codewords = new int[total / divisor];
        for (index = 0; index < total; ++index) {
            if (mode != 0 && index % 2 != mode - 1) continue;
            codewords[index / divisor] = codewordBytes[index + start] & 255;
        }
        try {
            this.rsDecoder.decode(codewords, ecCount / divisor);
        }
        catch (ReedSolomonException reedSolomonException) {
            // Any failure to correct the block reaches the caller as a checksum error, and the
            // byte array is left unchanged.
            throw ChecksumException.create();
        }
        // Only data positions are written back. Error-correction bytes in the source array stay as
        // they were read.
        index = 0;
        while (index < dataCount) {
            if (mode == 0 || index % 2 == mode - 1) {
                codewordBytes[index + start] = (byte)codewords[index / divisor];
            }
            ++index;
        }
        return;
    }

    public DecodedData decode(BinaryBitmap binaryBitmap, Map hints) throws ChecksumException, FormatError {
        byte[] codewordBytes = new BitStreamReader(binaryBitmap).readBytes();
        this.correctInterleaved(codewordBytes, 0, 10, 10, 0);
        int mode = codewordBytes[0] & 15;
        byte[] dataBytes;
        if (mode == 2 || mode == 3 || mode == 4) {
            this.correctInterleaved(codewordBytes, 20, 84, 40, 1);
            this.correctInterleaved(codewordBytes, 20, 84, 40, 2);
            // The 94 bytes are the 10 leading data bytes plus 84 corrected data bytes. For mode 5
            // the sum is 10 + 68 = 78.
            dataBytes = new byte[94];
        } else {
            if (mode != 5) {
                throw FormatError.create();
            }
            this.correctInterleaved(codewordBytes, 20, 68, 56, 1);
            this.correctInterleaved(codewordBytes, 20, 68, 56, 2);
            dataBytes = new byte[78];
        }
        System.arraycopy(codewordBytes, 0, dataBytes, 0, 10);
        // Skips the 10 error-correction bytes at offsets 10 to 19 and copies the rest of the data
        // from offset 20.
        System.arraycopy(codewordBytes, 20, dataBytes, 10, dataBytes.length - 10);
        return ResultFactory.create(dataBytes, mode);
    }
}
