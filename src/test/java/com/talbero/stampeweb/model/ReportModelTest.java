/*
 * Checks the three ReportModel constructors: with a BD class name it is kept, without one it is
 * null, and the subreport list is empty unless a list is passed, in which case its entries are
 * returned in order.
 */
package com.talbero.stampeweb.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ReportModelTest {

	@Test
	void constructorsFillBdClassAndSubReports() {
		ReportModel conBd = new ReportModel("Clienti", "CLI", "/clienti.jasper", "com.example.ClientiBD", "elenco", new Class[0]);
		assertEquals("com.example.ClientiBD", conBd.getBdClassName());
		assertEquals("elenco", conBd.getMethodName());
		assertTrue(conBd.getSubReports().isEmpty());

		ReportModel senzaBd = new ReportModel("Clienti", "CLI", "/clienti.jasper", "elenco", new Class[0]);
		assertNull(senzaBd.getBdClassName());
		assertEquals("elenco", senzaBd.getMethodName());
		assertTrue(senzaBd.getSubReports().isEmpty());

		ArrayList<SubReportModel> sub = new ArrayList<SubReportModel>();
		sub.add(new SubReportModel("righe", "/righe.jasper"));
		ReportModel conSub = new ReportModel("Clienti", "CLI", "/clienti.jasper", "elenco", new Class[0], sub);
		assertEquals("/righe.jasper", conSub.getSubReports().get(0).getSubRepJasper());
		assertNull(conSub.getBdClassName());
	}
}
