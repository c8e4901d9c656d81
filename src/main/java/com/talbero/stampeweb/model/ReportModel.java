/*
 * Holds the descriptive data of one report: a title, a code, a jasper name, a method name with its
 * parameter types, an optional bdClassName, a list of SubReportModel entries and an optional print
 * handler class. Every constructor chains to the seven-argument one. The shorter forms pass null
 * for bdClassName and an empty list for sub-reports. Getters and setters hand over plain
 * references, so the array and list are shared with callers rather than copied.
 */
package com.talbero.stampeweb.model;

import java.util.ArrayList;

public class ReportModel {

	private String reportTitle;
	private String reportCode;
	private String jasperName;
	private String methodName;
	private String bdClassName;
	/**
	 * Stored as given, and getParamTypes returns this same array, so a caller's changes show up
	 * here.
	 */
	private Class[] paramTypes;
	/**
	 * The shorter constructors supply an empty list; the full constructor and setSubReports store
	 * whatever reference they receive, including null.
	 */
	private ArrayList<SubReportModel> subReports;
	
	/**
	 * No constructor sets this; it stays null until setPrintHandlerClass is called.
	 */
	private Class printHandlerClass = null;

	/**
	 * Leaves bdClassName null and starts with an empty sub-report list.
	 */
	public ReportModel(String aReportTitle, String aReportCode, String aJasperName, String aMethodName, Class[] aParamTypes) {
		this(aReportTitle, aReportCode, aJasperName, null, aMethodName, aParamTypes, new ArrayList<SubReportModel>());
	}
	
	public ReportModel(String aReportTitle, String aReportCode, String aJasperName, String aBdClass, String aMethodName,
			Class[] aParamTypes) {
		this(aReportTitle, aReportCode, aJasperName, aBdClass, aMethodName, aParamTypes, new ArrayList<SubReportModel>());
	}

	public ReportModel(String aReportTitle, String aReportCode, String aJasperName, String aMethodName, Class[] aParamTypes,
			ArrayList<SubReportModel> aSubReports) {
		this(aReportTitle, aReportCode, aJasperName, null, aMethodName, aParamTypes, aSubReports);
	}
	
	/**
	 * The only place bdClassName is assigned, since it has no setter.
	 */
	public ReportModel(String aReportTitle, String aReportCode, String aJasperName, String aBdClass, String aMethodName,
			Class[] aParamTypes, ArrayList<SubReportModel> aSubReports) {
		this.bdClassName = aBdClass;
		this.reportTitle = aReportTitle;
		this.reportCode = aReportCode;
		this.jasperName = aJasperName;
		this.methodName = aMethodName;
		this.paramTypes = aParamTypes;
		this.subReports = aSubReports;			
	}
	
	
	
	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public String getBdClassName() {
		return bdClassName;
	}

	public String getJasperName() {
		return jasperName;
	}

	public void setJasperName(String jasperName) {
		this.jasperName = jasperName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Class[] getParamTypes() {
		return paramTypes;
	}

	public void setParamTypes(Class[] paramTypes) {
		this.paramTypes = paramTypes;
	}

	public String getReportCode() {
		return reportCode;
	}

	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}

	public ArrayList<SubReportModel> getSubReports() {
		return subReports;
	}

	public void setSubReports(ArrayList<SubReportModel> subReports) {
		this.subReports = subReports;
	}

	public Class getPrintHandlerClass() {
		return printHandlerClass;
	}

	public void setPrintHandlerClass(Class printHandlerClass) {
		this.printHandlerClass = printHandlerClass;
	}
}
