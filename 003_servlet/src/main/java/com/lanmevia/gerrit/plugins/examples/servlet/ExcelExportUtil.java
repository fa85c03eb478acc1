/*
 * Builds an HSSF workbook in memory with one header row and one row per bean, then sets the
 * attachment headers and streams the workbook to the response. Each cell value comes from a bean
 * getter found by property name and is written as text.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes rows of beans into an Excel workbook (.xls) sent as an attachment of the response.
 */
class ExcelExportUtil {
  private final HttpServletResponse response;
  private final String fileName;
  private final String sheetName;
  // Index of the last column written
  private final int lastColumn;

  ExcelExportUtil(HttpServletResponse response, String fileName, String sheetName, int lastColumn) {
    this.response = response;
    this.fileName = fileName;
    this.sheetName = sheetName;
    this.lastColumn = lastColumn;
  }

  /**
   * @param columns bean property read for each column
   * @param titles header row
   * @param widths column widths in characters
   * @param rows one bean per row
   */
  void writeExcel(String[] columns, String[] titles, int[] widths, List<?> rows) throws IOException {
    try (Workbook workbook = new HSSFWorkbook()) {
      Sheet sheet = workbook.createSheet(sheetName);
      Row header = sheet.createRow(0);
      for (int i = 0; i <= lastColumn; i++) {
        // POI measures widths in 1/256 of a character, so a width of 60 becomes 15360.
        sheet.setColumnWidth(i, widths[i] * 256);
        header.createCell(i).setCellValue(titles[i]);
      }
      for (int r = 0; r < rows.size(); r++) {
        // Row 0 is the header, so bean r lands on row r + 1; two beans end at last row index 2.
        Row row = sheet.createRow(r + 1);
        for (int i = 0; i <= lastColumn; i++) {
          Object value = read(rows.get(r), columns[i]);
          // null becomes an empty cell, and anything else becomes its String.valueOf text; for
          // example, false becomes false.
          row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
        }
      }
      response.setContentType("application/vnd.ms-excel");
      response.setHeader("Content-Disposition",
          "attachment; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8") + ".xls");
      try (OutputStream out = response.getOutputStream()) {
        workbook.write(out);
      }
    }
  }

  private static Object read(Object bean, String property) throws IOException {
    try {
      // The descriptor finds getX, or isX for a boolean; a failed lookup or call surfaces as an
      // IOException that names the property.
      return new PropertyDescriptor(property, bean.getClass()).getReadMethod().invoke(bean);
    } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
      throw new IOException("Cannot read " + property, e);
    }
  }
}
