/*
 * Builds the permission workbooks on the streaming workbook in wb, which subclasses assign and
 * which flush saves and then disposes, so nothing can be written after flush. Rows and cells are
 * made on demand and reused, so several calls can fill one cell. whiteBorder changes the style
 * object it is given, so every cell that shares that object gets the white borders. Merged regions
 * style each of their cells before merging and put the text in the top-left cell. Pink copies of
 * styles are made once per style object and kept in pinkStyles.
 */
package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Base of the permission Excel writers: cells and merged regions with their styles, white borders
 * and tips (a tip is the cell's note, shown when the mouse is on the header), the pink mark of the
 * cells to fill in, and the function type names.
 */
public abstract class AbstractWriter {
    /**
     * Nothing here assigns it, so a subclass must set it before any cell method or flush runs.
     */
    protected SXSSFWorkbook wb;

    /**
     * Keyed by object identity, not by equals: two distinct style objects with the same settings
     * get two pink copies, while repeated calls with one style object reuse a single copy.
     */
    private final Map<CellStyle, CellStyle> pinkStyles = new IdentityHashMap<>();

    /**
     * Made on the first call of the three-argument white-border method and shared by every cell
     * that call styles afterwards.
     */
    private CellStyle plainStyle;

    public abstract Font getOriginalFont();

    /**
     * Returns the row already in the sheet or creates it, so writing a second cell into a row
     * keeps the cells written before.
     */
    protected SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    /**
     * A cell that already exists is returned with its style and value, which the callers then
     * overwrite.
     */
    protected Cell addCellRegion(SXSSFSheet sheet, int rowIndex, int colIndex) {
        SXSSFRow row = getRow(sheet, rowIndex);
        Cell cell = row.getCell(colIndex);
        return cell == null ? row.createCell(colIndex) : cell;
    }

    protected Cell addCellRegion(SXSSFSheet sheet, int rowIndex, int colIndex, CellStyle style, String text) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex);
        cell.setCellStyle(style);
        cell.setCellValue(text);
        return cell;
    }

    /**
     * The note box is anchored from the cell to four columns right and eight rows down, e.g. a tip
     * on row 2, column 3 spans columns 3 to 7 and rows 2 to 10.
     */
    protected Cell addCellRegion(SXSSFSheet sheet, int rowIndex, int colIndex, CellStyle style, String text, String tip) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex, style, text);
        ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
        anchor.setCol1(colIndex);
        anchor.setCol2(colIndex + 4);
        anchor.setRow1(rowIndex);
        anchor.setRow2(rowIndex + 8);
        Comment comment = sheet.createDrawingPatriarch().createCellComment(anchor);
        comment.setString(wb.getCreationHelper().createRichTextString(tip));
        cell.setCellComment(comment);
        return cell;
    }

    /**
     * Leaves the cell empty (null text) with only the plain font and white borders.
     */
    protected Cell addCellRegionWithWhiteBorder(SXSSFSheet sheet, int rowIndex, int colIndex) {
        if (plainStyle == null) {
            plainStyle = wb.createCellStyle();
            plainStyle.setFont(getOriginalFont());
        }
        return addCellRegionWithWhiteBorder(sheet, rowIndex, colIndex, plainStyle, null);
    }

    /**
     * The style passed in gets white borders permanently, including on cells that used it before
     * this call.
     */
    protected Cell addCellRegionWithWhiteBorder(SXSSFSheet sheet, int rowIndex, int colIndex, CellStyle style, String text) {
        return addCellRegion(sheet, rowIndex, colIndex, whiteBorder(style), text);
    }

    protected Cell addCellRegionWithWhiteBorder(SXSSFSheet sheet, int rowIndex, int colIndex, CellStyle style, String text, String tip) {
        return addCellRegion(sheet, rowIndex, colIndex, whiteBorder(style), text, tip);
    }

    /**
     * Every cell of the range is styled before the merge so the borders show on all edges of the
     * merged block; the text goes in the top-left cell, the one a merged region displays.
     */
    protected void addMergedRegionWithWhiteBorder(SXSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol,
                                                  CellStyle style, String text) {
        mergeWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol, style);
        addCellRegion(sheet, firstRow, firstCol, style, text);
    }

    protected void addMergedRegionWithWhiteBorder(SXSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol,
                                                  CellStyle style, String text, String tip) {
        mergeWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol, style);
        addCellRegion(sheet, firstRow, firstCol, style, text, tip);
    }

    /** Gives every cell of the region the style with white borders, then merges the region. */
    private void mergeWithWhiteBorder(SXSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, CellStyle style) {
        // The result is not needed because the style is changed in place.
        whiteBorder(style);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                addCellRegion(sheet, row, col).setCellStyle(style);
            }
        }
        sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
    }

    private static CellStyle whiteBorder(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setTopBorderColor(IndexedColors.WHITE.getIndex());
        style.setRightBorderColor(IndexedColors.WHITE.getIndex());
        style.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        style.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        return style;
    }

    /** Marks a cell to fill in: the style with a pink fill (made once per style). */
    protected void setPinkBackground(SXSSFSheet sheet, int rowIndex, int colIndex, CellStyle style) {
        // The copy keeps the base font, borders and alignment through cloneStyleFrom and only adds
        // the fill, so a pink cell looks like its neighbours apart from the colour.
        CellStyle pink = pinkStyles.computeIfAbsent(style, base -> {
            CellStyle created = wb.createCellStyle();
            created.cloneStyleFrom(base);
            created.setFillForegroundColor(IndexedColors.ROSE.getIndex());
            created.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            return created;
        });
        addCellRegion(sheet, rowIndex, colIndex).setCellStyle(pink);
    }

    protected String formatDate(Date date) {
        return HRDateTimeUtils.format(date);
    }

    /** Saves the workbook as fileName.xlsx in the temp file cache for the timeout (seconds) and gives its URL. */
    public String flush(String fileName, int timeout) {
        // The workbook is written to memory first and its bytes handed to the cache as a stream;
        // dispose then frees the streaming workbook's temporary files.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            wb.write(out);
            wb.dispose();
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), timeout);
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** The names of all function types, in the order of their numbers. */
    protected String[] getFunctionTypeNames() {
        // An empty filter array selects every function type; sorting by number gives the column
        // order the templates use.
        return new HRBaseServiceHelper("hbss_hrbucafunc").queryOriginalCollection("number,name", new QFilter[0], "number")
                .stream().map(it -> it.getString("name")).toArray(String[]::new);
    }
}
