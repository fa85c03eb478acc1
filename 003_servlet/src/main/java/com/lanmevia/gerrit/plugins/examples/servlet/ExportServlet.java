/*
 * Exports the changes matching query parameter "q" as a spreadsheet written to the response. The
 * JSON array from HttpClientUtil becomes one ExcelExportInfo row per change, with "-" for absent
 * text fields. ExcelExportUtil then writes the rows using three parallel header arrays.
 */
package com.lanmevia.gerrit.plugins.examples.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gerrit.extensions.annotations.PluginCanonicalWebUrl;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class ExportServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  private static final Logger log = LoggerFactory.getLogger(ExportServlet.class);

  @Inject
  ExportServlet(@PluginName String pluginName, @PluginCanonicalWebUrl String url) {
    log.info(String.format("Cookbook Plugin '%s' at url %s", pluginName,  url));
  }

  @Override
  protected void doGet(final HttpServletRequest request,
		       final HttpServletResponse response) throws IOException, ServletException {
	String EMPTY_PLACEHOLDER = "-";
    log.info("request.getParameter('q')={}", request.getParameter("q"));

    // No n limit is set, so every change the query returns is exported; substring(4) drops
    // Gerrit's ")]}'" prefix before parsing.
    String result = HttpClientUtil.sendGet("changes/?o=LABELS&o=DETAILED_ACCOUNTS&q=" + URLEncoder.encode(String.valueOf(request.getParameter("q")), "UTF-8"), request).substring(4).trim();
    log.info("result:{}", result);
    List<JSONObject> lists = JSON.parseArray(result, JSONObject.class);
    List<ExcelExportInfo> excelInfos = new ArrayList<>();
    for (JSONObject info:lists) {
    	ExcelExportInfo excelInfo = new ExcelExportInfo();
    	excelInfo.setSubject(info.getString("subject") != null ? info.getString("subject") : EMPTY_PLACEHOLDER);
    	excelInfo.setProject(info.getString("project") != null ? info.getString("project") : EMPTY_PLACEHOLDER);
    	excelInfo.setStatus(info.getString("status") != null ? info.getString("status") : EMPTY_PLACEHOLDER);
    	excelInfo.setOwner(info.get("owner") != null ? info.getJSONObject("owner").getString("name") : EMPTY_PLACEHOLDER);
    	excelInfo.setAssignee(info.get("assignee") != null ? info.getJSONObject("assignee").getString("name") : EMPTY_PLACEHOLDER);
    	excelInfo.setBranch(info.getString("branch") != null ? info.getString("branch") : EMPTY_PLACEHOLDER);
    	// Keeps the first 19 characters, the date and time to the whole second, and cuts off the
    	// timestamp's fractional seconds.
    	excelInfo.setCreated(info.getString("created") != null ? info.getString("created").substring(0,19) : EMPTY_PLACEHOLDER);
    	excelInfo.setUpdated(info.getString("updated") != null ? info.getString("updated").substring(0,19) : EMPTY_PLACEHOLDER);
    	
    	// getLongValue yields 0 for a missing field, so a size is always computed; for example, 30
    	// insertions and 12 deletions pass 42 to ChangeSizeBucket.
    	long insertions = info.getLongValue("insertions");
    	long deletions = info.getLongValue("deletions");
    	excelInfo.setSize(ChangeSizeBucket.getChangeSizeBucket(insertions + deletions));
    	
    	JSONObject labels = info.getJSONObject("labels");
    	// Each flag is true only when that label is present with a non-empty object; with no
    	// labels at all the setters are not called and the row keeps ExcelExportInfo's own
    	// defaults.
    	if (!isJsonEmpty(labels)) {
    		JSONObject cr = labels.getJSONObject("Code-Review");
    		excelInfo.setCodeReview(!isJsonEmpty(cr));
    		JSONObject nacr = labels.getJSONObject("Non-Author-Code-Review");
    		excelInfo.setNonAuthorCodeReview(!isJsonEmpty(nacr));
    		JSONObject verified = labels.getJSONObject("Verified");
    		excelInfo.setVerified(!isJsonEmpty(verified));
    	}
    	excelInfos.add(excelInfo);
    }

    // titleColumn, titleName and titleSize are read by index together, so entry i of each
    // describes the same column; all three hold 12 entries and must keep that length and order.
    String[] titleColumn = {"project",
			    "subject",
			    "status",
			    "owner",
			    "assignee",
			    "branch",
			    "created",
		   	    "updated",
			    "size",
			    "codeReview",
			    "nonAuthorCodeReview",
			    "verified"};
    String[] titleName =   {"Repository", 
			    "subject",
			    "Status",
			    "Owner",
			    "Assignee",
			    "Branch",
			    "Created",
			    "Updated",
			    "Size",
			    "CR",
			    "NACR",
			    "V"};
    int[] titleSize = {40,
		       60,
		       10,
		       20,
		       20,
		       15,
		       20,
		       20,
		       10,
		       10,
		       10,
		       10};

    // The last argument is the column count less one, 12 - 1 = 11.
    ExcelExportUtil excelExport = new ExcelExportUtil(response, "Gerrit导出信息", "sheet1", titleColumn.length - 1);
    excelExport.writeExcel(titleColumn, titleName, titleSize, excelInfos);
  }

  @Override
  protected void doPost(final HttpServletRequest req,
			final HttpServletResponse rsp) throws IOException, ServletException {

  }
  
  /**
   * Treats a missing object and one with no keys alike, so a label present but empty counts as
   * absent.
   */
  private boolean isJsonEmpty(JSONObject json) {
	  	if (json == null || json.isEmpty()) {
	  		return true;
	  	}
	  	return false;
  }
}
