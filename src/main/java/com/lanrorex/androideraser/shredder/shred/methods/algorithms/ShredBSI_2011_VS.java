/*
 * Supplies the bsi_2011_vs erase method with mCycles 4, one per pattern row, read in order so the
 * 0xFF pass follows zeros.
 */
package com.lanrorex.androideraser.shredder.shred.methods.algorithms;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

/**
 * BSI-2011-VS: four passes, zeros, ones, then random bytes twice.
 */
public class ShredBSI_2011_VS extends EraseMethods.EraseMethod {

    public ShredBSI_2011_VS() {
        super(EraseMethods.Value.bsi_2011_vs, new int[][]{
                {0x00},
                {0xFF},
                {-1},
                {-1}
        }, R.string.method_bsi_2011_vs_desc);
    }
}
