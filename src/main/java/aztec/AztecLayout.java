package aztec;

import G1.b_2;
import G1.g_2;

import z1.p_2;

/**
 * Adds a compact flag, a data block count and a layer count to the bitmap and corners kept by the
 * superclass.
 */
public final class AztecLayout extends g_2 {

    private final boolean compact;
    private final int dataBlocks;
    private final int layers;

    public AztecLayout(b_2 bitmap, p_2[] corners, boolean compact, int dataBlocks, int layers) {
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
