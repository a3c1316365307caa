/*
 * Supplies the x00 erase method: a single pattern row, so EraseMethod sets mCycles to 1.
 */
package com.lanrorex.androideraser.shredder.shred.methods.algorithms;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

/**
 * One pass of zeros.
 */
public class Shred0x00 extends EraseMethods.EraseMethod {

    public Shred0x00() {
        super(EraseMethods.Value.x00, new int[][]{
                {0x00}
        }, R.string.method_0x00_desc);
    }
}
