package com.landeto.app.data.beans.country;

import android.telephony.TelephonyManager;

import com.landeto.app.utils.SystemServicesUtil;

public class CountryCodes {

	/**
	 * Each row holds a two-letter ISO code, a calling code and an MCC, and either code may be
	 * empty. Lookups return the first matching row, so row order decides the result when an ISO
	 * code or MCC appears more than once.
	 */
	private static final String[][] COUNTRY_CODES = {
			{ "AD", "376", "213" }, // Andorra
			{ "AE", "971", "424" }, // United Arab Emirates
			{ "AE", "971", "430" }, // United Arab Emirates
			{ "AE", "971", "431" }, // United Arab Emirates
			{ "AF", "93", "412" }, // Republic of Afghanistan
			{ "AG", "1268", "344" }, // Antigua and Barbuda
			{ "AI", "1264", "365" }, // Anguilla
			{ "AL", "355", "276" }, // Republic of Albania
			{ "AM", "374", "283" }, // Republic of Armenia
			{ "AN", "599", "" }, // Netherlands Antilles
			{ "AO", "244", "631" }, // Republic of Angola
			{ "AQ", "672", "" }, // Antarctica
			{ "AR", "54", "722" }, // Republic of Argentina
			{ "AS", "1684", "544" }, // American Samoa
			{ "AT", "43", "232" }, // Republic of Austria
			{ "AU", "61", "505" }, // Australia
			{ "AW", "297", "363" }, // Aruba
			{ "AZ", "994", "400" }, // Azerbaijan
			{ "BA", "387", "218" }, // Bosnia and Herzegovina
			{ "BB", "1246", "342" }, // Barbados
			{ "BD", "880", "470" }, // Bangladesh
			{ "BE", "32", "206" }, // Kingdom of Belgium
			{ "BF", "226", "613" }, // Burkina Faso
			{ "BG", "359", "284" }, // Republic of Bulgaria
			{ "BH", "973", "426" }, // Bahrain
			{ "BI", "257", "642" }, // Republic of Burundi
			{ "BJ", "229", "616" }, // Republic of Benin
			{ "BL", "590", "" }, // Saint Barthelemy
			{ "BM", "1441", "350" }, // Bermuda Is.
			{ "BN", "673", "528" }, // Brunei
			{ "BO", "591", "736" }, // Republic of Bolivia
			{ "BR", "55", "724" }, // Federative Republic of Brazil
			{ "BS", "1242", "364" }, // The Commonwealth of The Bahamas
			{ "BT", "975", "402" }, // Kingdom of Bhutan
			{ "BW", "267", "652" }, // Republic of Botswana
			{ "BY", "375", "257" }, // Belarus
			{ "BZ", "501", "702" }, // Belize
			{ "CA", "1", "302" }, // Canada
			{ "CC", "61", "" }, // Australia ( Cocos (Keeling) Islands )
			{ "CD", "243", "630" }, // Democratic Republic of The Congo
			{ "CF", "236", "623" }, // Central African Republic
			{ "CG", "242", "629" }, // Republic of Congo
			{ "CH", "41", "228" }, // Swiss Confederation
			{ "CI", "225", "612" }, // Republic of Cote D Ivoire
			{ "CK", "682", "548" }, // Cook Islands
			{ "CL", "56", "730" }, // Republic of Chile
			{ "CM", "237", "624" }, // Republic of Cameroon
			{ "CN", "86", "460" }, // People s Republic of China
			{ "CN", "86", "461" }, // People s Republic of China
			{ "CO", "57", "732" }, // Republic of Colombia
			{ "CR", "506", "712" }, // Republic of Costa Rica
			{ "CU", "53", "368" }, // Republic of Cuba
			{ "CV", "238", "625" }, // Republic of Cape Verde
			{ "CW", "", "362" }, // Curacao
			{ "CX", "61", "" }, // Australia ( Christmas Island )
			{ "CY", "357", "280" }, // Republic of Cyprus
			{ "CZ", "420", "230" }, // Czech Republic
			{ "DE", "49", "262" }, // Federal Republic of Germany
			{ "DJ", "253", "638" }, // Republic of Djibouti
			{ "DK", "45", "238" }, // Kingdom of Denmark
			{ "DM", "1767", "366" }, // The Commonwealth of Dominica
			{ "DO", "1809", "370" }, // Dominican Republic
			{ "DZ", "213", "603" }, // Algeria
			{ "EC", "593", "740" }, // Republic of Ecuador
			{ "EE", "372", "248" }, // Republic of Estonia
			{ "EG", "20", "602" }, // Arab Republic of Egypt
			{ "EH", "", "" }, // Western Sahara (no mcc available)
			{ "ER", "291", "657" }, // The State of Eritrea
			{ "ES", "34", "214" }, // Kingdom of Spain
			{ "ET", "251", "636" }, // Federal Democratic Republic of Ethiopia
			{ "FI", "358", "244" }, // Republic of Finland
			{ "FJ", "679", "542" }, // Fiji
			{ "FK", "500", "750" }, // Falkland Is. (Malvinas)
			{ "FM", "691", "550" }, // Federated States of Micronesia
			{ "FO", "298", "288" }, // Faroe Is.
			{ "FR", "33", "208" }, // French Republic
			{ "GA", "241", "628" }, // Gabonese Republic
			{ "GB", "44", "235" }, // United Kingdom
			{ "GB", "44", "234" }, // United Kingdom
			{ "GD", "1473", "352" }, // Grenada
			{ "GE", "995", "282" }, // Republic of Georgia
			{ "GF", "", "742" }, // French Guiana
			{ "GH", "233", "620" }, // Republic of Ghana
			{ "GI", "350", "266" }, // Gibraltar
			{ "GL", "299", "290" }, // Greenland
			{ "GM", "220", "607" }, // Republic of The Gambia
			{ "GN", "224", "611" }, // Republic of Guinea
			{ "GP", "", "340" }, // Guadeloupe
			{ "GQ", "240", "627" }, // Republic of Equatorial Guinea
			{ "GR", "30", "202" }, // Hellenic Republic
			{ "GT", "502", "704" }, // Republic of Guatemala
			{ "GU", "1671", "535" }, // Guam
			{ "GW", "245", "632" }, // Republic of Guinea-Bissau
			{ "GY", "592", "738" }, // Co-operative Republic of Guyana
			{ "HK", "852", "454" }, // Hong Kong, China
			{ "HN", "504", "708" }, // Republic of Honduras
			{ "HR", "385", "219" }, // Republic of Croatia
			{ "HT", "509", "372" }, // Republic of Haiti
			{ "HU", "36", "216" }, // Republic of Hungary
			{ "ID", "62", "510" }, // Republic of Indonesia
			{ "IE", "353", "272" }, // Ireland
			{ "IL", "972", "425" }, // State of Israel
			{ "IN", "91", "404" }, // India
			{ "IN", "91", "405" }, // India
			{ "IN", "91", "406" }, // India
			{ "IO", "", "" }, // British Indian Ocean Territory
			{ "IQ", "964", "418" }, // Republic of Iraq
			{ "IR", "98", "432" }, // Islamic Republic of Iran
			{ "IS", "354", "274" }, // Republic of Iceland
			{ "IT", "39", "222" }, // Italian Republic
			{ "JE", "", "" }, // Jersey
			{ "JM", "1876", "338" }, // Jamaica
			{ "JO", "962", "416" }, // Hashemite Kingdom of Jordan
			{ "JP", "81", "441" }, // Japan
			{ "JP", "81", "440" }, // Japan
			{ "KE", "254", "639" }, // Republic of Kenya
			{ "KG", "996", "437" }, // Kyrgyz Republic
			{ "KH", "855", "456" }, // Kingdom of Cambodia
			{ "KI", "686", "545" }, // Republic of Kiribati
			{ "KM", "269", "654" }, // Union of the Comoros
			{ "KN", "1869", "356" }, // St. Kitts and Nevis
			{ "KP", "850", "467" }, // Democratic People s Republic of Korea
			{ "KR", "82", "450" }, // Republic of Korea
			{ "KW", "965", "419" }, // The State of Kuwait
			{ "KY", "1345", "346" }, // Cayman Islands
			{ "KZ", "7", "401" }, // Republic of Kazakhstan
			{ "LA", "856", "457" }, // Lao People s Democratic Republic
			{ "LB", "961", "415" }, // Lebanese Republic
			{ "LC", "1758", "358" }, // St. Lucia
			{ "LI", "423", "295" }, // Principality of Liechtenstein
			{ "LK", "94", "413" }, // Democratic Socialist Republic of Sri Lanka
			{ "LR", "231", "618" }, // Republic of Liberia
			{ "LS", "266", "651" }, // Kingdom of Lesotho
			{ "LT", "370", "246" }, // Republic of Lithuania
			{ "LU", "352", "270" }, // Grand Duchy of Luxembourg
			{ "LV", "371", "247" }, // Republic of Latvia
			{ "LY", "218", "606" }, // Libya
			{ "MA", "212", "604" }, // Kingdom of Morocco
			{ "MC", "377", "212" }, // Principality of Monaco
			{ "MD", "373", "259" }, // Republic of Moldova
			{ "ME", "382", "297" }, // Montenegro
			{ "MF", "1599", "" }, // French Saint Martin
			{ "MG", "261", "646" }, // Republic of Madagascar
			{ "MH", "692", "551" }, // Republic of The Marshall Is.
			{ "MK", "389", "294" }, // Macedonia
			{ "ML", "223", "610" }, // Republic of Mali
			{ "MM", "95", "414" }, // Union of Myanmar
			{ "MN", "976", "428" }, // Mongolian People s Republic
			{ "MO", "853", "455" }, // Macao, China
			{ "MP", "1670", "534" }, // Commonwealth of Northern Mariana Is.
			{ "MQ", "", "340" }, // Martinique
			{ "MR", "222", "609" }, // Islamic Republic of Mauritania
			{ "MS", "1664", "354" }, // Montserrat
			{ "MT", "356", "278" }, // Republic of Malta
			{ "MU", "230", "617" }, // Republic of Mauritius
			{ "MV", "960", "472" }, // Republic of Maldives
			{ "MW", "265", "650" }, // Republic of Malawi
			{ "MX", "52", "334" }, // United Mexican States
			{ "MY", "60", "502" }, // Malaysia
			{ "MZ", "258", "643" }, // Republic of Mozambique
			{ "NA", "264", "649" }, // Republic of Namibia
			{ "NC", "687", "546" }, // New Caledonia
			{ "NE", "227", "614" }, // Republic of Niger
			{ "NG", "234", "621" }, // Federal Republic of Nigeria
			{ "NI", "505", "710" }, // Republic of Nicaragua
			{ "NL", "31", "204" }, // Kingdom of The Netherlands
			{ "NO", "47", "242" }, // Kingdom of Norway
			{ "NP", "977", "429" }, // Kingdom of Nepal
			{ "NR", "674", "536" }, // Republic of Nauru
			{ "NU", "683", "555" }, // Niue
			{ "NZ", "64", "530" }, // New Zealand
			{ "OM", "968", "422" }, // Sultanate of Oman
			{ "PA", "507", "714" }, // Republic of Panama
			{ "PE", "51", "716" }, // Republic of Peru
			{ "PF", "689", "547" }, // French Polynesia
			{ "PG", "675", "537" }, // Independent State of Papua New Guinea
			{ "PH", "63", "515" }, // Republic of the Philippines
			{ "PK", "92", "410" }, // Islamic Republic of Pakistan
			{ "PL", "48", "260" }, // Republic of Poland
			{ "PM", "508", "308" }, // Saint Pierre and Miquelon
			{ "PN", "870", "" }, // Pitcairn Is.
			{ "PR", "1", "330" }, // Puerto Rico
			{ "PS", "", "425" }, // Occupied Palestinian Territory
			{ "PT", "351", "268" }, // Portuguese Republic
			{ "PW", "680", "552" }, // Republic of Palau
			{ "PY", "595", "744" }, // Republic of Paraguay
			{ "QA", "974", "427" }, // The State of Qatar
			{ "RE", "", "647" }, // Reunion
			{ "RO", "40", "226" }, // Romania
			{ "RS", "381", "220" }, // Republic of Serbia
			{ "RU", "7", "250" }, // Russian Federation
			{ "RW", "250", "635" }, // Rwandese Republic
			{ "SA", "966", "420" }, // Kingdom of Saudi Arabia
			{ "SB", "677", "540" }, // Solomon Is.
			{ "SC", "248", "633" }, // Republic of Seychelles
			{ "SD", "249", "634" }, // Republic of the Sudan
			{ "SE", "46", "240" }, // Kingdom of Sweden
			{ "SG", "65", "525" }, // Republic of Singapore
			{ "SH", "290", "" }, // Saint Helena & Ascension & Tristan
			{ "SI", "386", "293" }, // Republic of Slovenia
			{ "SJ", "", "" }, // Svalbard & Jan Mayen Is.
			{ "SK", "421", "231" }, // Slovak Republic
			{ "SL", "232", "619" }, // Republic of Sierra Leone
			{ "SM", "378", "292" }, // Republic of San Marino
			{ "SN", "221", "608" }, // Republic of Senegal
			{ "SO", "252", "637" }, // Somali Republic
			{ "SR", "597", "746" }, // Republic of Suriname
			{ "ST", "239", "626" }, // Democratic Republic of Sao Tome and Principe
			{ "SV", "503", "706" }, // Republic of El Salvador
			{ "SY", "963", "417" }, // Syrian Arab Republic
			{ "SZ", "268", "653" }, // Kingdom of Swaziland
			{ "TC", "1649", "376" }, // Turks and Caicos Is.
			{ "TD", "235", "622" }, // Republic of Chad
			{ "TG", "228", "615" }, // Togolese Republic
			{ "TH", "66", "520" }, // Kingdom of Thailand
			{ "TJ", "992", "436" }, // Republic of Tajikistan
			{ "TK", "690", "" }, // Tokelau
			{ "TL", "670", "514" }, // Democratic Republic of Timor-Leste
			{ "TM", "993", "438" }, // Turkmenistan
			{ "TN", "216", "605" }, // Tunisian Republic
			{ "TO", "676", "539" }, // Kingdom of Tonga
			{ "TR", "90", "286" }, // Republic of Turkey
			{ "TT", "1868", "374" }, // Republic of Trinidad and Tobago
			{ "TV", "688", "" }, // Tuvalu
			{ "TW", "886", "466" }, // Taiwan
			{ "TZ", "255", "640" }, // United Republic of Tanzania
			{ "UA", "380", "255" }, // Ukraine
			{ "UG", "256", "641" }, // Republic of Uganda
			{ "US", "1", "310" }, // United States of America
			{ "US", "1", "311" }, // United States of America
			{ "US", "1", "312" }, // United States of America
			{ "US", "1", "313" }, // United States of America
			{ "US", "1", "314" }, // United States of America
			{ "US", "1", "315" }, // United States of America
			{ "US", "1", "316" }, // United States of America
			{ "UY", "598", "748" }, // Eastern Republic of Uruguay
			{ "UZ", "998", "434" }, // Republic of Uzbekistan
			{ "VA", "39", "225" }, // Holy See (Vatican City State)
			{ "VC", "1784", "360" }, // St. Vincent and the Grenadines
			{ "VE", "58", "734" }, // Bolivarian Republic of Venezuela
			{ "VG", "1284", "348" }, // British Virgin Is.
			{ "VI", "1340", "332" }, // United States Virgin Is.
			{ "VN", "84", "452" }, // Socialist Republic of Viet Nam
			{ "VU", "678", "541" }, // Republic of Vanuatu
			{ "WF", "681", "543" }, // Wallis and Futana Is.
			{ "WS", "685", "549" }, // Independent State of Samoa
			{ "YE", "967", "421" }, // Republic of Yemen
			{ "YT", "262", "" }, // Mayotte
			{ "ZA", "27", "655" }, // Republic of South Africa
			{ "ZM", "260", "645" }, // Republic of Zambia
			{ "ZW", "263", "648" }, // Republic of Zimbabwe
	};

	/**
	 * Looks up the calling code by the SIM's two-letter ISO country code
	 * 
	 * @return "" if information is not present, the calling code otherwise
	 **/
	private static String getCCByISOName() {
		// Returns "" when the telephony service is not available, so callers can treat it the same
		// as an unknown country.
		TelephonyManager tm = SystemServicesUtil.getInstance().getTelephonyManager();
		if (tm == null) {
			return "";
		}
		String twoCharCountryNameISO = tm.getSimCountryIso();
		// Rows are matched on the ISO code ignoring case, so "gb" finds "GB". For ISO codes listed
		// more than once, the first row's calling code wins, and a matching row with an empty
		// calling code still returns "".
		if (twoCharCountryNameISO != null && twoCharCountryNameISO.length() > 0) {
			for (int i = 0; i < COUNTRY_CODES.length; i++) {
				if (COUNTRY_CODES[i][0].equalsIgnoreCase(twoCharCountryNameISO)) {
					return COUNTRY_CODES[i][1];
				}
			}
		}
		return "";
	}

	/**
	 * Looks up the calling code by the 3 digit MCC of the current network
	 * 
	 * @return "" if information is not present, the calling code otherwise
	 **/
	private static String getCCByMCC() {
		TelephonyManager tm = SystemServicesUtil.getInstance().getTelephonyManager();
		if (tm == null) {
			return "";
		}
		// this returns value of MCC+MNC, and we are just interested in the MCC
		// part
		String networkOperator = tm.getNetworkOperator();
		// The network operator string is MCC followed by MNC; anything shorter than 3 characters
		// cannot hold an MCC.
		if (networkOperator == null || networkOperator.length() < 3) {
			return "";
		}
		// For example "23415" gives the MCC "234". The match is exact, so an MCC missing from the
		// table gives "".
		String mcc = networkOperator.substring(0, 3);
		if (mcc != null && mcc.length() > 0) {
			for (int i = 0; i < COUNTRY_CODES.length; i++) {
				// The scan never matches an empty MCC, because the substring always has 3
				// characters.
				if (COUNTRY_CODES[i][2].equalsIgnoreCase(mcc)) {
					return COUNTRY_CODES[i][1];
				}
			}
		}
		return "";
	}

	/**
	 * @return the calling code of the current network, falling back to the
	 *         SIM card's country
	 **/
	public static String getCurrentCC() {
		// The network MCC comes first because it reflects where the device is now; the SIM country
		// is used only when that gives "", and the result can still be "".
		String countryCode = getCCByMCC();
		if (countryCode == null || countryCode.length() <= 0) {
			countryCode = getCCByISOName();
		}
		return countryCode;
	}
}
