package com.landeto.app.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.landeto.app.log.Logger;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for strings, SIP and phone numbers. Most methods throw NullPointerException on null
 * input; isValidEmail and the SIP URI extractor do not.
 */
public final class StringUtils {

	/**
	 * Allows an optional international or trunk prefix, then a non-zero digit and 1 to 21 more
	 * digits. For example, "+441234" matches but "+0123" does not.
	 */
	private static Pattern phoneNumberPattern = Pattern.compile("^(00|0101|001|007|009|\\+|0|[1-9])[1-9]\\d{1,20}$",
			Pattern.CASE_INSENSITIVE);

	public static boolean isEmptyString(final String pString) {
		return TextUtils.isEmpty(pString);
	}

	/**
	 * method is used for checking valid email id format.
	 * 
	 * @param target
	 *            for specifying email
	 * @return boolean true for valid false for invalid
	 */

	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	public static String extractNumberFromSipUri(String sipUri) {
		String number = "";

		if (TextUtils.isEmpty(sipUri) == false) {
			String sipPrefixString = "<sip:";
			String sipDomainString = "@";

			/* sipStart should point to the first character after the sipPrefixString */
			int sipStart = TextUtils.indexOf(sipUri, sipPrefixString) + sipPrefixString.length();
			int sipEnd = TextUtils.indexOf(sipUri, sipDomainString, sipStart);
			/* check that '@' is after 'sip:', otherwise just take the whole; without '<',
			 * sipStart is 4, which skips a bare 'sip:' prefix */
			if ((sipStart >= sipPrefixString.length() || sipUri.startsWith("sip:")) && (sipEnd > 0)) {
				number = TextUtils.substring(sipUri, sipStart, sipEnd);
			} else {
				number = sipUri;
			}
		}
		return number;
	}

	/**
	 * a replacer method which unites all changes required to
	 * 
	 * the caller URL received from serverSocket
	 * 
	 * @param pOutBuffParam
	 *            the buffer read from serverSocket
	 * 
	 * @return the changed
	 * 
	 *         URL
	 */

	public static String replacer(StringBuffer pOutBuffParam) {
		String lChangedUrl;
		lChangedUrl = pOutBuffParam.toString();
		try {
			// Escapes any '%' that is not followed by two hex digits, so decode does not throw on
			// stray percent signs. For example, "50%off" becomes "50%25off", which decodes back to
			// "50%off".
			lChangedUrl = lChangedUrl.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			// Keeps a literal '+' from being decoded as a space.
			lChangedUrl = lChangedUrl.replaceAll("\\+", "%2B");
			lChangedUrl = URLDecoder.decode(lChangedUrl, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lChangedUrl;
	}

	/**
	 * Getter for the number in zaldatia format. A leading "00", "+" or "011" is removed. A single leading
	 * "0" is replaced by the country code.
	 * 
	 * @param phoneNumber
	 *            The phone number to be changed.
	 * @param countryCode
	 *            The country code.
	 * @return The number in zaldatia format.
	 */
	public static String getPhoneNumberInZaldatiaFormat(String phoneNumber, String countryCode) {

		// The order matters: "00" has to be tested before the single "0" case, or "0044..." would
		// get the country code added in front.
		if (phoneNumber.startsWith("00")) {
			phoneNumber = phoneNumber.replaceFirst("00", "");
		} else if (phoneNumber.startsWith("+")) {
			phoneNumber = phoneNumber.replaceFirst("[+]", "");
		} else if (phoneNumber.startsWith("011")) {
			phoneNumber = phoneNumber.replaceFirst("011", "");
		} else if (phoneNumber.startsWith("0")) {
			phoneNumber = phoneNumber.replaceFirst("0", "");
			// For example, "0123" with country code "44" becomes "44123".
			phoneNumber = countryCode + phoneNumber;
		}

		return phoneNumber;
	}

	/**
	 * Check validity of an email address.
	 * 
	 * @param emailAddress
	 *            The email address as String.
	 * @return true if valid, false otherwise
	 */
	public static boolean isValidEmailAddress(String emailAddress) {
		// The top-level domain must be 2 to 4 letters, so longer ones like ".museum" are rejected,
		// unlike isValidEmail.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = emailAddress;
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.matches();
	}

	/**
	 * create an MD5 Hash
	 * 
	 * @param s
	 * @return the hash as a 32 character hex string, or an empty string if MD5 is unavailable
	 */
	public static String getMd5hash(String s) {
		String digest = "";
		try {
			MessageDigest lDigest = MessageDigest.getInstance("MD5");
			// Hashes every byte of the text in the platform default charset.
			lDigest.update(s.getBytes());
			digest = new BigInteger(1, lDigest.digest()).toString(16);

			// BigInteger drops leading zeros; padding restores the fixed 32 hex characters.
			while (digest.length() < 32) {
				digest = "0" + digest;
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.e(e.getMessage(), e);
			digest = "";
		}
		return digest;
	}

	/**
	 * Checks whether the given string is a phone number.
	 * 
	 * @param pPhoneNumber
	 *            The string to check.
	 * @return True, if the given string is a valid phone number, false otherwise.
	 */
	public static boolean isPhoneNumber(String pPhoneNumber) {
		Matcher lMatcher = phoneNumberPattern.matcher(pPhoneNumber);
		return lMatcher.matches();
	}

	/**
	 * This method used to extract the IP string from SIP contact string which will be in
	 * "sip:$SipNumberClient@$ServerIPAddress:$ServerPort" format. We want to extract the string
	 * between @ and :.
	 */
	public static String extractIpFromSipContact(String pSipContactString) {
		String lIPAddressString = "";
		try {
			// Tokens skip empty runs. With input that has no '@', the first token is the whole
			// string and the second nextToken throws, which gives "".
			StringTokenizer lTokenOne = new StringTokenizer(pSipContactString);
			// skip the part before the "@"
			lTokenOne.nextToken("@");
			// tokenize again the part after the "@"
			StringTokenizer lTokenTwo = new StringTokenizer(lTokenOne.nextToken("@"));

			lIPAddressString = lTokenTwo.nextToken(":");

		} catch (Exception e) {
			Logger.e(e.getMessage(), e);
		}

		return lIPAddressString;
	}
	
	/**
	 * Extracts integer number from the string.
	 */
	public static String extractNumberFromString(String pStringWithNumber) {
		String lIntegerNumber = "";
		Pattern lPattern = Pattern.compile("-?\\d+");
		Matcher lMatcher = lPattern.matcher(pStringWithNumber);
		
		// Only the first run of digits is returned, with an optional minus sign. For example,
		// "a-12b34" gives "-12", and input with no digits gives "".
		if (lMatcher.find()) {
			lIntegerNumber = lMatcher.group();
		}

		return lIntegerNumber;
	}
}
