/*
 * Pairs a sub-report name with its jasper value; the constructor sets both and the setters can
 * change them. ReportModel keeps a list of these.
 */
package com.talbero.stampeweb.model;

public class SubReportModel {

	private String subRepName;
	private String subRepJasper;
	
	public SubReportModel(String subRep, String subRepJas) {
		this.subRepName = subRep;
		this.subRepJasper = subRepJas;
	}

	public String getSubRepJasper() {
		return subRepJasper;
	}

	public void setSubRepJasper(String subRepJasper) {
		this.subRepJasper = subRepJasper;
	}

	public String getSubRepName() {
		return subRepName;
	}

	public void setSubRepName(String subRepName) {
		this.subRepName = subRepName;
	}
	
}
