package kd.bos.impt;

import java.util.Map;

import org.xml.sax.SAXException;

/** Stand-in of the platform's sheet handler: gets each row of a sheet, then the sheet's end. */
public abstract class SheetHandler {
    private String sheetName;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    /** The end of the current sheet. */
    public void endDocument() throws SAXException {
    }

    public String getSheetName() {
        return sheetName;
    }

    void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /** Set, the reader skips the rest of the current sheet. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** A row: its sheet, its 0-based number and its non-empty cells by 0-based column. */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
