/*
 * Supplies the nato erase method: seven single-byte rows give mCycles 7, with the six alternating
 * rows placed before the random {-1} row.
 */
package com.lanrorex.androideraser.shredder.shred.methods.algorithms;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

/**
 * NATO: zeros and ones alternating six times, then random bytes (7 passes).
 */
public class ShredNato extends EraseMethods.EraseMethod {

    public ShredNato() {
        super(EraseMethods.Value.nato, new int[][]{
                {0x00},
                {0xFF},
                {0x00},
                {0xFF},
                {0x00},
                {0xFF},
                {-1}
        }, R.string.method_nato_desc);
    }
}
