/*
 * Parses the country list XML with SAX into an XMLDocument held by a cached singleton, and answers
 * lookups against it. The constructor reads a copy saved in the app's private files if one exists,
 * otherwise the bundled raw resource. It hands that stream to parseData, which runs
 * CountryXMLHandler. Every query checks document for null and returns null or an empty string when
 * parsing failed.
 */
package com.landeto.app.utils.country;

import android.content.Context;

import com.landeto.app.data.beans.country.Country;
import com.landeto.app.data.beans.country.XMLDocument;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CountryListParser{
	private SAXParserFactory spf;
	private SAXParser sp ;
	private XMLReader xr ;
	private CountryXMLHandler xmlHandler;
	private Context context;

	private XMLDocument document;
	// singleton model for class
	private static CountryListParser parser = null;

	private CountryListParser(Context aContext){
		super();

		context = aContext;
		InputStream iStream;
		try {
			// A FileNotFoundException here means no private copy exists, so the bundled resource
			// is opened instead.
			iStream = context.openFileInput("countrylist.xml");
		} catch (FileNotFoundException e) {
			iStream = context.getResources().openRawResource(resource.whitelabel.vender.AppVenderResource.raw.countrylist);
		}
		parseData(iStream);
	}

	/**
	 * An instance is cached only when its document parsed. A failed instance is still returned to
	 * the caller but not kept, so the next call parses again. With a null context and nothing
	 * cached, this returns null.
	 */
	public static CountryListParser getInstance(Context context){
		if(parser==null&&context!=null){
			CountryListParser created = new CountryListParser(context);
			if(created.getXMLDocument()!=null) parser = created;
			return created;
		}
		return parser;
	}

	public void parseData( InputStream iStream){
		try
		{
			spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			// Do not resolve external entities; ignore readers that lack these features
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			xmlHandler = new CountryXMLHandler();
			xr.setContentHandler(xmlHandler);
			InputSource inputSource = new InputSource(iStream); 
			// The handler throws a SAXException when a Country element lacks data. That exception
			// lands in the catch below and leaves document null.
			xr.parse(inputSource);
			document = xmlHandler.getParsedXMLDocument();
			// The stream is also closed in the catch block when parsing throws.
			if(iStream!=null) iStream.close();
		}catch (Exception e)
		{
			try { if(iStream!=null) iStream.close(); } catch (Exception ignored) {}
			document = null;
			// drop the instance so the next getInstance parses again
			parser = null;
			e.printStackTrace();
		}
	}

	public XMLDocument getXMLDocument(){
		return document;
	}

	public String getXmlVersion(){
		return document!=null ? document.getXMLVersion() : "";
	}

	public Country getCountry(String pSelectedCountryMCC){
		Country selectedCountry = null;

		if(document!=null&&pSelectedCountryMCC!=null&&pSelectedCountryMCC.length()>0){
			selectedCountry = document.getSelectedCountryWithMCC(pSelectedCountryMCC);
		}
		
		return selectedCountry;
	}
	
	/**
	 * Returns null rather than an empty list when nothing was parsed. Names keep the order that
	 * XMLDocument gives them.
	 */
	public ArrayList<String> getCountriesArray(){
		ArrayList<String> arrayList = null;
		if(document!=null){
			String[] namesArray = document.getCountryNamesList();
			arrayList = new ArrayList<String>();
			for (int i=0; i< namesArray.length; i++){
				arrayList.add(namesArray[i]);
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Builds the list of calling codes, one per country, in the document's country order. Index i
	 * therefore lines up with the i-th country of getCountryVector.
	 */
	public ArrayList<String> getCountriesValuesarray(){
		ArrayList<String> arrayList = null;
		if(document!=null){
			Vector<Country> counties = document.getCountryVector();
			arrayList = new ArrayList<String>();
			int size = counties.size();
			for (int i=0; i< size; i++){
				arrayList.add(counties.get(i).getCountryCC());
			}
		}
		
		return arrayList;
	}
	
	public ArrayList<String> getCountryCodesArray(){
		ArrayList<String> arrayList = null;
		if(document!=null){
			Vector<Country> namesArray = document.getCountryVector();
			arrayList = new ArrayList<String>();
			for (int i=0; i< namesArray.size(); i++){
				arrayList.add(namesArray.get(i).getCountryCC());
			}
		}
		
		return arrayList;
	}

	/**
	 * Clears the cache so the next getInstance re-reads the private file or resource. Instances
	 * already handed out keep their document.
	 */
	public static void onDestroy(){
		parser = null;
	}

	public Country getCountryWithName(String countryName) {
		Country selectedCountry = null;
		if(document!=null&&countryName!=null&&countryName.length()>0){
			selectedCountry = document.getSelectedCountry(countryName);
		}

		return selectedCountry;
	}

	public String getDefaultCountryMCC() {
		return document!=null ? document.getDefaultCountryMCC() : "";
	}
}
