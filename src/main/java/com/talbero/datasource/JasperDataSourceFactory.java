package com.talbero.datasource;

import java.io.InputStream;
import java.util.Collection;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.w3c.dom.Document;

/**
 * Factory per la creazione di oggetti che rappresentano DataSource 
 * per <i>jasperreports</i>.
 */
public class JasperDataSourceFactory {
	/**
	 * Restituisce un DataSource basato su una collezione (java collections framework)
	 * L'oggetto restituito incapsula al suo interno la collezione originale.
	 * 
	 * @param collezioneDiBean collezione di bean da utilizzare come sorgente dati
	 * @return un oggetto <code> JRBeanCollectionDataSource</code> di <i>jasper</i>
	 * che incapsula la referenza. 
	 */
	public static JRBeanCollectionDataSource getBeanCollectionDataSource(Collection collezioneDiBean) {
		// No check is made here. Whatever collection is given, null included, goes straight to the
		// library constructor.
		return new JRBeanCollectionDataSource(collezioneDiBean);
	}
	/**
	 * Restituisce un DataSource basato su un file xml ti tipo <code>Document</code>, 
	 * dato in input. L'oggetto restituito incapsula al suo interno il Document originale.
	 *  
	 * @param xmlDoc documento xml DOM in ingresso
	 * @return un oggetto <code> JRXmlDataSource</code> di <i>jasper</i>
	 * che incapsula la referenza. 
	 * @throws JRException
	 */
	public static JRXmlDataSource getXmlDataSource(Document xmlDoc) throws JRException {
		// Without a filter the library's own default selection applies. fillReport picks this
		// overload whenever no XPath filter is set.
		return new JRXmlDataSource(xmlDoc);
	}
	/**
	 * Restituisce un DataSource basato su un file xml ti tipo <code>Document</code>, 
	 * dato in input. L'oggetto restituito incapsula al suo interno il Document originale.
	 * Il filtro <i>xpath</i> è utilizzato per selezionare i dati dell'xml sorgente.
	 *  
	 * @param xmlDoc documento xml DOM in ingresso
	 * @param xpathFilter filtro che opera sull'documento in ingresso al fine di limitare l'insieme
	 * dei dati
	 * @return un oggetto <code> JRXmlDataSource</code> di <i>jasper</i>
	 * che incapsula la referenza. 
	 * @throws JRException
	 */
	public static JRXmlDataSource getXmlDataSource(Document xmlDoc, String xpathFilter) throws JRException {
		// The filter is an XPath expression run on the Document. Each node it selects becomes one
		// record of the report.
		return new JRXmlDataSource(xmlDoc, xpathFilter);
	}
	/**
	 * Restituisce un DataSource basato su un file xml a partire da uno <code>InputStream</code>, 
	 * dato in input.
	 *  
	 * @param xmlStream Stream dell'documento xml in ingresso
	 * @return un oggetto <code> JRXmlDataSource</code> di <i>jasper</i>
	 * @throws JRException
	 */
	public static JRXmlDataSource getXmlDataSource(InputStream xmlStream) throws JRException {
		// The stream is not closed here and stays with the caller. fillReport closes it only after
		// the fill has returned.
		return new JRXmlDataSource(xmlStream);
	}
	/**
	 * Restituisce un DataSource basato su un file xml a partire da uno <code>InputStream</code>, 
	 * dato in input.
	 * Il filtro <i>xpath</i> è utilizzato per selezionare i dati dell'xml sorgente.
	 *  
	 * @param xmlStream Stream dell'documento xml in ingresso
	 * @param xpathFilter filtro che opera sull'documento in ingresso al fine di limitare l'insieme
	 * dei dati
	 * @return un oggetto <code> JRXmlDataSource</code> di <i>jasper</i>
	 * @throws JRException
	 */
	public static JRXmlDataSource getXmlDataSource(InputStream xmlStream, String xpathFilter) throws JRException {
		// This has the same stream ownership as the overload without a filter.
		return new JRXmlDataSource(xmlStream, xpathFilter);
	}
	/**
	 * Restituisce un DataSource vuoto.
	 *  
	 * @return un oggetto <code> JREmptyDataSource</code> di <i>jasper</i> 
	 */
	public static JREmptyDataSource getEmptyDataSource() {
		// The no-argument JREmptyDataSource yields a single empty record. A report with no data
		// source therefore still prints its detail band once.
		return new JREmptyDataSource();
	}
}
