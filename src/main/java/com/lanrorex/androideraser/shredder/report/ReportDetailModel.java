/*
 * Outcome for one file of an erase run; create displays name and success.
 */
package com.lanrorex.androideraser.shredder.report;

public class ReportDetailModel {

    public String errorMessage;
    public String name;
    public String type;
    public boolean success;


}
