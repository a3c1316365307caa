/*
 * Supplies the bsi_tl_03423 erase method: three pattern rows give mCycles 3, where {-1} means a
 * random pass.
 */
package com.lanrorex.androideraser.shredder.shred.methods.algorithms;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

/**
 * BSI TL-03423: random bytes twice, then zeros.
 */
public class ShredBSITL_03423 extends EraseMethods.EraseMethod {

    public ShredBSITL_03423() {
        super(EraseMethods.Value.bsi_tl_03423, new int[][]{
                {-1},
                {-1},
                {0x00}
        }, R.string.method_bsi_tl_03423_desc);
    }
}
