/*
 * Describes one line of a displayed report. The factories build a section header with only a
 * title, a data row with a title and info, or a spacer with neither, and any field left unset
 * stays null. Type ties each kind to one of the ID_ constants, which toInt returns.
 */
package com.lanrorex.androideraser.shredder.report;

public class ReportRow {

    public static final int ID_ROW = 1;
    public static final int ID_SECTION = 0;
    public static final int ID_SPACER = 2;

    private String info, title;
    private Type type;

    /**
     * Only rows set info; getInfo is null for sections and spacers.
     */
    public static ReportRow createRow(String title, String info) {
        ReportRow row = new ReportRow();
        row.type = Type.Row;
        row.title = title;
        row.info = info;

        return row;
    }

    public static ReportRow createSection(String title) {
        ReportRow row = new ReportRow();
        row.type = Type.Section;
        row.title = title;

        return row;
    }

    /**
     * Both title and info are null.
     */
    public static ReportRow createSpacer() {
        ReportRow row = new ReportRow();
        row.type = Type.Spacer;

        return row;
    }

    public String getInfo() {
        return info;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }

    public boolean isRow() {
        return type == Type.Row;
    }

    public boolean isSection() {
        return type == Type.Section;
    }

    public boolean isSpacer() {
        return type == Type.Spacer;
    }

    /**
     * Each kind carries its fixed ID_ number, so Section is 0, Row is 1 and Spacer is 2 through
     * toInt.
     */
    public enum Type {

        Section(ID_SECTION),//Header section row
        Row(ID_ROW),//Normal row
        Spacer(ID_SPACER);//Spacer row

        private final int value;

        Type(int newValue) {
            value = newValue;
        }

        public int toInt() {
            return value;
        }
    }
}
