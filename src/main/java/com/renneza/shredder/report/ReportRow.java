/*
 * Holds one line of a rendered report: a section heading, a title and info row, or a blank spacer.
 * The static factories set the kind and text, and the is* checks let a renderer branch on the
 * kind.
 */
package com.renneza.shredder.report;

public class ReportRow {
    /**
     * Integer forms of the three kinds. Type.toInt returns these same values, so code using ints
     * agrees with code using the enum.
     */
    public static final int ID_SECTION = 0;
    public static final int ID_ROW = 1;
    public static final int ID_SPACER = 2;

    private Type type;
    private String title;
    private String info;

    public enum Type {
        Section(ID_SECTION), Row(ID_ROW), Spacer(ID_SPACER);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    public static ReportRow createRow(String title, String info) {
        ReportRow reportRow = new ReportRow();
        reportRow.type = Type.Row;
        reportRow.title = title;
        reportRow.info = info;

        return reportRow;
    }

    /**
     * A section carries only a title, and its info stays null.
     */
    public static ReportRow createSection(String title) {
        ReportRow reportRow = new ReportRow();
        reportRow.type = Type.Section;
        reportRow.title = title;

        return reportRow;
    }

    /**
     * A spacer leaves both title and info null.
     */
    public static ReportRow createSpacer() {
        ReportRow reportRow = new ReportRow();
        reportRow.type = Type.Spacer;

        return reportRow;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public boolean isSection() {
        return this.type == Type.Section;
    }

    public boolean isSpacer() {
        return this.type == Type.Spacer;
    }

    public boolean isRow() {
        return this.type == Type.Row;
    }
}
