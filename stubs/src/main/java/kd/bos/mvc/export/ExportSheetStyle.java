package kd.bos.mvc.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Stand-in of the platform's export sheet styles: named cell styles of one workbook, made on first
 * use, each with its own font (the given font for text styles when there is one); the same name
 * gives the same instance.
 */
public class ExportSheetStyle {
    private final Workbook wb;
    private final Font textFont;
    private final Map<String, CellStyle> styles = new HashMap<>();
    private Font redFont;

    public ExportSheetStyle(Workbook wb, Font textFont) {
        this.wb = wb;
        this.textFont = textFont;
    }

    public CellStyle getTitleStyle() {
        return getTitleStyle("title");
    }

    public CellStyle getTitleStyle(String name) {
        return style("title-" + name, null);
    }

    public CellStyle getTitleMustInputStyle() {
        return style("title-mustinput", null);
    }

    public CellStyle getTextStyle(String name) {
        return style("text-" + name, textFont);
    }

    public Font getRedFont() {
        if (redFont == null) {
            redFont = wb.createFont();
            redFont.setColor(IndexedColors.RED.getIndex());
        }
        return redFont;
    }

    private CellStyle style(String name, Font font) {
        return styles.computeIfAbsent(name, k -> {
            CellStyle style = wb.createCellStyle();
            style.setFont(font == null ? wb.createFont() : font);
            return style;
        });
    }
}
