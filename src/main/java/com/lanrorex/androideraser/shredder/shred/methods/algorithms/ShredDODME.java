/*
 * Supplies the dod_5220_22_m erase method: three rows give mCycles 3, and 0xFF is the complement
 * of the zero pass.
 */
package com.lanrorex.androideraser.shredder.shred.methods.algorithms;

import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;

/**
 * DoD 5220.22-M: zeros, ones, then random bytes.
 */
public class ShredDODME extends EraseMethods.EraseMethod {

    public ShredDODME() {
        super(EraseMethods.Value.dod_5220_22_m, new int[][]{
                {0x00},
                {0xFF},
                {-1}
        }, R.string.method_dod_5220_22_m_desc);
    }
}
