/*
 * Holds the result of locating an Aztec symbol: the sampled bit matrix and corner points kept by
 * the superclass, plus the compact flag, data block count and layer count read from the symbol.
 */
package aztec;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

import com.google.zxing.ResultPoint;

public final class AztecLayout extends DetectorResult {

    private final boolean compact;
    private final int dataBlocks;
    private final int layers;

    public AztecLayout(BitMatrix bitmap, ResultPoint[] corners, boolean compact, int dataBlocks, int layers) {
        super(bitmap, corners);
        this.compact = compact;
        this.dataBlocks = dataBlocks;
        this.layers = layers;
    }

    public int getDataBlocks() {
        return dataBlocks;
    }

    public int getLayers() {
        return layers;
    }

    public boolean isCompact() {
        return compact;
    }

}
