/*
 * Holds an amount tied to a day, kept as a ddMMyyyy string. The amount can be raised or lowered
 * but is clamped so it never drops below zero.
 */
package com.lanrorex.androideraser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class Limit {

    private final String date;
    private long amount;


    public Limit(Date date, long amount) {
        this.date = Limit.dateFormat().format(date);
        this.amount = amount;
    }

    /**
     * Builds a new formatter on each call, so callers never share its mutable state.
     */
    public static DateFormat dateFormat() {
        return new SimpleDateFormat("ddMMyyyy", Locale.GERMANY);
    }

    public static class Pair {
        public boolean canDelete;
        public long current;
    }

    /**
     * The argument is unboxed, so null throws a NullPointerException.
     */
    public void increase(Long erasedFiles) {
        amount += erasedFiles;
    }

    public void decrease(Long overwrittenBytes) {
        amount -= overwrittenBytes;

        // Clamps at zero: an amount of 100 decreased by 150 becomes 0.
        if (amount < 0) {
            amount = 0;
        }
    }

    // Getter //////////////////////////////////////////////////////////
    public long getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

}
