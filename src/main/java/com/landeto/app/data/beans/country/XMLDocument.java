package com.landeto.app.data.beans.country;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Class for keeping countries information
 */
public class XMLDocument {
    /**
     * current XML Version information
     */
    private String xmlVersion;
    /**
     * Contains all the countries that this service provides
     */
    private Vector<Country> countryVector;

    /**
     * Default mobile country code
     */
    private String defaultCountryMCC;

    public XMLDocument() {
        xmlVersion = "";
        // The country list stays null until setCountryVector is called, so every method below that
        // walks it needs that call first.
        countryVector = null;
    }

    public String getXMLVersion() {
        return xmlVersion;
    }

    public Vector<Country> getCountryVector() {
        return countryVector;
    }

    public void setXMLVersion(String version) {
        xmlVersion = version;
    }

    public void setCountryVector(Vector<Country> vector) {
        countryVector = vector;
    }

    /**
     * Throws NullPointerException until setCountryVector has been called with a non-null vector.
     */
    public String getDocumentAsString() {
        String output = "";

        output += "XML Version = " + xmlVersion + "\n\n";

        for (int i = 0; i < countryVector.size(); i++) {
            output += countryVector.get(i).toString() + "\n";
        }

        return output;
    }

    /**
     * returns all the country names in a string array
     *
     * @return all the country names in a string array
     */
    public String[] getCountryNamesList() {
        // The array has one slot per country, in vector order, so index i here matches index i in
        // getCountryVector.
        String[] countryNames = new String[countryVector.size()];

        for (int i = 0; i < countryVector.size(); i++) {
            countryNames[i] = countryVector.get(i).getCountryName();
        }

        return countryNames;
    }

    /**
     * returns the {@link Country} instance with the given country name i.e.
     * {@link Country#countryName}
     *
     * @param name the name of the country
     * @return the country with the given name
     */
    public Country getSelectedCountry(String name) {
        Country selectedCountry = null;
        Country tempCountry = null;

        for (int i = 0; i < countryVector.size(); i++) {
            tempCountry = countryVector.get(i);
            // Matching ignores case. The first country in vector order with that name is returned,
            // and null is returned when none matches.
            if (tempCountry.getCountryName().equalsIgnoreCase(name)) {
                selectedCountry = tempCountry;
                break;
            }
        }
        return selectedCountry;
    }

    /**
     * Returns the country whose MCC list contains the given code, ignoring case, or null if none
     * does.
     */
    public Country getSelectedCountryWithMCC(String mcc) {
        Country selectedCountry = null;
        Country tempCountry = null;
        ArrayList<String> mccs;
        int size = 0;
        for (int i = 0; i < countryVector.size(); i++) {
            tempCountry = countryVector.get(i);
            // Each country must have a non-null MCC list, or size() throws here.
            mccs = tempCountry.getCountryMCCs();
            size = mccs.size();
            for (int j = 0; j < size; j++) {
                if (mccs.get(j).equalsIgnoreCase(mcc)) {
                    selectedCountry = tempCountry;
                    // The break leaves only the inner MCC loop. The outer loop goes on, so if two
                    // countries share an MCC, the later one in the vector is returned.
                    break;
                }
            }
        }
        return selectedCountry;
    }


    public void setDefaultCountryMCC(final String pDefaultCountryMCC) {
        this.defaultCountryMCC = pDefaultCountryMCC;
    }


    public String getDefaultCountryMCC() {
        return defaultCountryMCC;
    }

}
