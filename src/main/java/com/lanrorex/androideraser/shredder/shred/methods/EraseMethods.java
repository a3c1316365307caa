package com.lanrorex.androideraser.shredder.shred.methods;

import android.content.Context;

import com.lanrorex.androideraser.R;

/**
 * The erase methods the shredder knows. A method is stored inside a Report by Gson, so it holds
 * only values Gson can rebuild: an enum, ints and the pattern array.
 */
public class EraseMethods {

    /**
     * Names a method. Gson stores the constant's name, and getName reads the display name.
     */
    public enum Value {
        x00(R.string.method_0x00),
        dod_5220_22_m(R.string.method_dod_5220_22_m),
        csec_itsg_06(R.string.method_csec_itsg_06),
        bsi_2011_vs(R.string.method_bsi_2011_vs),
        nato(R.string.method_nato),
        bsi_tl_03423(R.string.method_bsi_tl_03423);

        private final int name;

        Value(int name) {
            this.name = name;
        }

        public String getName(Context context) {
            return context.getString(name);
        }
    }

    /**
     * One pattern per pass: {-1} writes random bytes, {b} fills with the byte b, and a longer
     * array repeats in order. mPattern holds mCycles entries. mDescription is a string resource id.
     */
    public static class EraseMethod {
        public final Value mValue;
        public final int mCycles;
        public final int[][] mPattern;
        public final int mDescription;

        public EraseMethod(Value value, int[][] pattern, int description) {
            mValue = value;
            mCycles = pattern.length;
            mPattern = pattern;
            mDescription = description;
        }
    }
}
