/*
 * Turns the country list XML into an XMLDocument through SAX callbacks, using one boolean flag per
 * element name to remember which element is open. startElement raises a flag and creates the
 * Country, RE, Region or region RE object that the element opens. characters writes text into the
 * object matching the first raised flag in its chain. endElement lowers the flag and attaches
 * finished objects to their parent. Because these objects are shared fields, elements must nest as
 * the handler expects: RE inside a Country's InLand or Abroad, and RegionRE inside a Region's
 * RegionInLand or RegionAbroad.
 */
package com.landeto.app.utils.country;

import android.util.Log;

import com.landeto.app.data.beans.country.Country;
import com.landeto.app.data.beans.country.RE;
import com.landeto.app.data.beans.country.Region;
import com.landeto.app.data.beans.country.XMLDocument;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CountryXMLHandler extends DefaultHandler {

	// =========================================== 
	// Fields =================================== 
	// =========================================== 
	private boolean in_xml = false;
	/**
	 * Each flag is raised by startElement when the element it is named for opens, and characters
	 * reads the flags to decide where text goes.
	 */
	private boolean in_version = false;

	private boolean in_country = false;
	private boolean in_name = false;
	private boolean in_an = false;
	private boolean in_sn = false;	
	private boolean in_carabian = false;
	private boolean in_dataroaming = false;
	private boolean in_sc = false;
	private boolean in_cc = false;
	private boolean in_mcc = false;
	private boolean in_re = false;
	private boolean in_re_type = false;
	private boolean in_re_pattern = false;
	private boolean in_re_allowed = false;
	private boolean in_min_length = false;

	private boolean in_region = false;
	private boolean in_region_name = false;
	private boolean in_region_an = false;
	private boolean in_region_sn = false;
	private boolean in_region_min_length = false;
	private boolean in_region_re = false;
	private boolean in_region_re_type = false;
	private boolean in_region_re_pattern = false;
	private boolean in_region_re_allowed = false;
	private boolean in_default_country_mcc = false;
	private boolean in_in_land = false;
	private boolean in_abroad = false;
	private boolean in_region_in_land = false;
	private boolean in_region_abroad = false;
	private boolean inGsmTerminationOverData = false;
	private boolean in_country_prefix = false;
	private boolean in_exit_codes = false;
	private boolean in_local_exit_codes = false;

	/**
	 * Collects every closed Country. It is handed to document only when the VPConfig root element
	 * closes.
	 */
	Vector<Country> countryVector;
	XMLDocument document;
	/**
	 * country, inLandREs and abroadREs exist only between a Country's start and end tags. They are
	 * created on open and set to null on close.
	 */
	Country country;
	/**
	 * Holds the RE being filled between RE tags, and regionRE plays the same part between RegionRE
	 * tags.
	 */
	RE re;
	Vector<RE> inLandREs;
	Vector<RE> abroadREs ;
	Region region;
	RE regionRE;


	/**
	 * buf and regbuf gather Pattern and REPattern text across several characters calls, because a
	 * parser may split one text node. Both are null outside those elements.
	 */
	StringBuilder buf = null;
	StringBuilder regbuf = null;

	// =========================================== 
	// Constructors ============================= 
	// =========================================== 

	public CountryXMLHandler(){ 

		// document is created here so that Version and DefaultCountryMCC text can be stored in it
		// before any country closes.
		super();  
		countryVector = new Vector<Country>();
		document = new XMLDocument();
	} 


	// =========================================== 
	// Methods for/from SuperClass/Interfaces ==== 
	// =========================================== 
	@Override
	public void startDocument() throws SAXException {
		Log.i("Document Open", "Successful");

	}

	@Override
	public void endDocument() throws SAXException {
		Log.i("Document Close", "Successful");
	}

	// Event Handlers 
	@Override
	public void startElement(String namespaceURI, String tagName, String qName,  
		Attributes atts) throws SAXException {
		// tagName receives the SAX local name, which the namespace-aware parser in
		// CountryListParser supplies; qName is not consulted.
		if (tagName.equals("VPConfig")){
			this.in_xml = true;
		}else if(tagName.equals("Version")){
			this.in_version = true;
		} else if (tagName.equals("Country")){
			// A new Country starts with fresh, empty in-land and abroad RE lists, replacing those
			// of the previous country.
			this.in_country = true;
			country = new Country();
			inLandREs = new Vector<RE>();
			abroadREs = new Vector<RE>();
		}else if(tagName.equals("Name")){
			this.in_name = true;
		}else if(tagName.equals("AN")){
			this.in_an = true;
		}else if(tagName.equals("SN")){
			this.in_sn = true;
		}else if(tagName.equals("SC")){
			this.in_sc = true;
		}else if(tagName.equals("CC")){
			this.in_cc = true;
		}else if(tagName.equals("MCC")){
			this.in_mcc = true;
		}else if(tagName.equals("Carabian")){
			this.in_carabian = true;
		}else if(tagName.equals("DataRoaming")){
			this.in_dataroaming = true;
		}else if(tagName.equals("RE")){
			this.in_re = true;
			re = new RE();
		}else if(tagName.equals("Type")){
			this.in_re_type = true;
		}else if(tagName.equals("Pattern")){
			// A new buffer for each Pattern element keeps one pattern's text from running into the
			// next.
			buf = new StringBuilder();
			this.in_re_pattern = true;
		}else if(tagName.equals("Allow")){
			this.in_re_allowed = true;
		}else if (tagName.equals("MinLength")){
			this.in_min_length = true;
		}else if(tagName.equals("Region")){
			this.in_region = true;
			region = new Region();
		}else if(tagName.equals("RegionName")){
			this.in_region_name = true;
		}else if(tagName.equals("RegionMinLength")){
			this.in_region_min_length = true;
		}else if(tagName.equals("RegionAN")){
			this.in_region_an = true;
		}else if(tagName.equals("RegionSN")){
			this.in_region_sn = true;
		}else if(tagName.equals("RegionRE")){
			this.in_region_re = true;
			regionRE = new RE();
		}else if(tagName.equals("REType")){
			this.in_region_re_type = true;
		}else if(tagName.equals("REPattern")){
			this.regbuf = new StringBuilder();
			this.in_region_re_pattern = true;
		}else if(tagName.equals("REAllow")){
			this.in_region_re_allowed = true;
		}else if(tagName.equals("DefaultCountryMCC")){
			this.in_default_country_mcc = true;
		}else if(tagName.equals("InLand")){
			this.in_in_land = true;
		}else if(tagName.equals("Abroad")){
			this.in_abroad = true;
		}else if(tagName.equals("RegionInLand")){
			this.in_region_in_land = true;
		}else if(tagName.equals("RegionAbroad")){
			this.in_region_abroad = true;
		}else if(tagName.equals("GSMTerminationOver3G")){
			this.inGsmTerminationOverData = true;
		}else if(tagName.equals("Prefix")){
			this.in_country_prefix = true;
		}else if(tagName.equals("ExitCodes")){
			this.in_exit_codes = true;
		}else if(tagName.equals("LocalExitCodes")){
			this.in_local_exit_codes = true;
		}	
	}


	@Override
	public void endElement(String namespaceURI, String tagName, String qName)
	throws SAXException {
		// Branch order matters here. The two RE branches pick the destination list from whichever
		// of InLand or Abroad is open, checking InLand first, and both come before the other
		// element names.
		if (tagName.equals("VPConfig")){
			this.in_xml = false;
			document.setCountryVector(countryVector);
		}else if(tagName.equals("Version")){
			this.in_version = false;
		}else if(in_in_land&&tagName.equals("RE")){
			this.in_re = false;
			inLandREs.add(re);
			re = null;
		}else if(in_abroad&&tagName.equals("RE")){
			this.in_re = false;
			abroadREs.add(re);
			re = null;
		}else if(tagName.equals("Type")){
			this.in_re_type = false;
		}else if(tagName.equals("Pattern")){
			this.re.setPattern(buf.toString());	
			buf = null; 
			this.in_re_pattern = false;
		}else if(tagName.equals("Allow")){
			this.in_re_allowed = false;
		} else if (tagName.equals("Country")){
			this.in_country = false;
			country.setCountryInLandREs(inLandREs);
			country.setCountryAbroadREs(abroadREs);
			// The country is added to countryVector before the isInit check. The SAXException then
			// aborts the whole parse, and CountryListParser discards the document.
			countryVector.add(country);
			if (!country.isInit()){
				throw new SAXException("endElement(...) some country data is missing");
			}
			country = null;
			inLandREs = null;
			abroadREs = null;
		} else if(tagName.equals("Name")){
			this.in_name = false;
		}else if(tagName.equals("AN")){
			this.in_an = false;
		}else if(tagName.equals("SN")){
			this.in_sn = false;
		}else if(tagName.equals("SC")){
			this.in_sc = false;
		}else if(tagName.equals("CC")){
			this.in_cc = false;
		}else if(tagName.equals("MCC")){
			this.in_mcc = false;
		}else if(tagName.equals("Carabian")){
			this.in_carabian = false;
		}else if(tagName.equals("DataRoaming")){
			this.in_dataroaming = false;
		}else if (tagName.equals("MinLength")){
			this.in_min_length = false;
		}else if(tagName.equals("Region")){
			// A closed Region is attached to the current Country, so a Region must sit inside a
			// Country.
			country.addCountryRegion(region);
			region = null;
			this.in_region = false;
		}else if(tagName.equals("RegionName")){
			this.in_region_name = false;
		}else if(tagName.equals("RegionAN")){
			this.in_region_an = false;
		}else if(tagName.equals("RegionSN")){
			this.in_region_sn = false;
		}else if(tagName.equals("RegionMinLength")){
			this.in_region_min_length = false;
		}else if(in_region_in_land&&tagName.equals("RegionRE")){
			// Region REs go to the region's in-land or abroad list, depending on whether
			// RegionInLand or RegionAbroad was opened; the in-land case is checked first.
			region.addRegionInLandRE(regionRE);
			regionRE = null;
			this.in_region_re = false;
		}else if(in_region_abroad&&tagName.equals("RegionRE")){
			region.addRegionAbroadRE(regionRE);
			regionRE = null;
			this.in_region_re = false;
		}else if(tagName.equals("REType")){
			this.in_region_re_type = false;
		}else if(tagName.equals("REPattern")){
			this.regionRE.setPattern(regbuf.toString());
			regbuf = null;
			this.in_region_re_pattern = false;
		}else if(tagName.equals("REAllow")){
			this.in_region_re_allowed = false;
		} else if(tagName.equals("DefaultCountryMCC")){
			this.in_default_country_mcc = false;
		}else if(tagName.equals("InLand")){
			this.in_in_land = false;
		}else if(tagName.equals("Abroad")){
			this.in_abroad = false;
		}else if(tagName.equals("GSMTerminationOver3G")){
			this.inGsmTerminationOverData = false;
		}else if(tagName.equals("Prefix")){
			this.in_country_prefix = false;
		}else if(tagName.equals("ExitCodes")){
			this.in_exit_codes = false;
		}else if(tagName.equals("LocalExitCodes")){
			this.in_local_exit_codes = false;
		}		
	}


	@Override
	public void characters(char[] str, int start, int length) {
		String data = "";
		// data is only this chunk of text. Except for patterns, each setter below gets the chunk
		// as it arrives. The if-else chain serves only the first raised flag in this order.
		data = new String(str, start, length);
		if (in_re_allowed){
			// Only "N", in either case, disallows; any other text, even whitespace, sets allowed
			// to true.
			re.setAllowed(data.equalsIgnoreCase("N")? false : true);
		}else if (in_re_pattern){
			// Copies the same characters as data, from offset start, into the shared pattern
			// buffer.
			for (int i = start; i<start+length;i++){
				buf.append(str[i]);
			}
		}else if (in_re_type){
			re.setType(data);
		}else if (in_name){
			country.setCountryName(data);
		}else if (in_an){
			country.setCountryAN(data);
		}else if (in_sn){
			country.setCountrySN(data);
		}else if (in_sc){
			country.setCountrySC(data);
		}else if (in_cc){
			country.setCountryCC(data);
		}else if (in_mcc){
			// Each MCC element's text goes to addCountryMCC, so a Country with two MCC elements
			// calls it twice.
			country.addCountryMCC(data);
		}else if (in_carabian){
			// "0" means false and any other text means true, so "1" and "yes" both set the flag.
			// DataRoaming below follows the same rule.
			country.setIsCarabian(data.equalsIgnoreCase("0")? false : true);
		}else if (in_dataroaming){
			country.setIsDataRoamingAllowed(data.equalsIgnoreCase("0")? false : true);
		}else if (in_version){
			this.document.setXMLVersion(data);
		}else if (in_min_length){
			this.country.setMinLength(data);
		}else if (in_region_name){
			this.region.setRegionName(data);
		}else if (in_region_min_length){
			this.region.setRegionMinLength(data);
		}else if (in_region_re_allowed){
			this.regionRE.setAllowed(data.equalsIgnoreCase("N")? false : true);
		}else if (in_region_re_type){
			this.regionRE.setType(data);
		}else if (in_region_re_pattern){
			for (int i = start; i<start+length;i++){
				regbuf.append(str[i]);
			}
		}else if (in_region_an){
			this.region.setRegionAN(data);
		}else if (in_region_sn){
			this.region.setRegionSN(data);
		}else if (in_default_country_mcc){
			this.document.setDefaultCountryMCC(data);
		}else if (!in_in_land&&!in_abroad) {
			// These four fields are read only when neither InLand nor Abroad is open. Whitespace
			// between elements also reaches this point but changes nothing unless one of these
			// flags is raised.
			if (inGsmTerminationOverData) {
				// Only "y" or "Y" enables this, and any other text disables it.
				country.setAllowedGsmTerminationOverDataNetwork(data.equalsIgnoreCase("y"));
			} else if (in_country_prefix) {
				// A comma list such as "00,011" becomes {"00", "011"}, while an empty chunk stores
				// null instead of an array. The exit code lists below are split the same way.
				country.setPrefixes(data.length() > 0 ? data.split("[,]") : null);
			} else if (in_exit_codes) {
				country.setExitCodes(data.length() > 0 ? data.split("[,]") : null);
			} else if (in_local_exit_codes) {
				country.setLocalExitCodes(data.length() > 0 ? data.split("[,]") : null);
			}
		}
	}


	// =========================================== 
	// Methods =================================== 
	// =========================================== 
	public XMLDocument getParsedXMLDocument() {
		// Always returns the same document object. Its country vector is set only once VPConfig
		// closes, so call this after parsing finishes.
		return document;
	}
}
