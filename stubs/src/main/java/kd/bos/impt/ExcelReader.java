package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.xml.sax.SAXException;

/** Stand-in of the platform's Excel reader: reads every sheet of a workbook on POI, row by row, into a sheet handler. */
public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws IOException, SAXException {
        DataFormatter formatter = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(in)) {
            for (Sheet sheet : wb) {
                handler.setSheetName(sheet.getSheetName());
                for (Row row : sheet) {
                    if (handler.isInterrupt()) {
                        break;
                    }
                    Map<Integer, String> data = new LinkedHashMap<>();
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell);
                        if (!text.trim().isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                        }
                    }
                    handler.handleRow(new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum(), data));
                }
                handler.endDocument();
            }
        }
    }
}
