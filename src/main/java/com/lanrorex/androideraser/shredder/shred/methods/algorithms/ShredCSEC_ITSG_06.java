package com.lanrorex.androideraser.shredder.shred.methods.algorithms;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

/**
 * CSEC ITSG-06: a byte (ones), its complement (zeros), then random bytes.
 */
public class ShredCSEC_ITSG_06 extends EraseMethods.EraseMethod {

    public ShredCSEC_ITSG_06() {
        super(EraseMethods.Value.csec_itsg_06, new int[][]{
                {0xFF},
                {0x00},
                {-1}
        }, R.string.method_csec_itsg_06_desc);
    }
}
