/*
 * Gathers the identity of an attached body, lens and flash, sends it as a firmware_demand XML, and
 * reads back which firmware each one should get. One shared instance takes the app name, app
 * version, a language code and a four-digit region number when it is built. parseProductIds fills
 * the body, lens list and flash, and may set the firmup mode; buildDemandXml then serializes these
 * values. parseFirmwareInfo files each firmware_info block by hardware kind, copies hard codes
 * from the hardware parsed earlier, and saves the reply to a private file, so ProductIDs must be
 * parsed first.
 */
package com.caldaro.oishare.settings.firmup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Xml;

import com.caldaro.oishare.R;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All state lives in instance fields of one lazily created object. The nested FirmwareItem objects
 * are inner instances tied to it.
 */
public class FirmupInfo {
	
	private static final String LOG_TAG = "a";
	/**
	 * Keyed by the two-letter country from Locale.getCountry(), with boxed Integer values. Several
	 * keys share a value: "US", "CA" and "PR" all give 1, and "RU" and "KZ" both give 7. The raw
	 * Map type means a lookup has to be cast to Integer.
	 */
	private static final Map COUNTRY_CODES;

	static {
		// Filled once when the class loads and not changed afterwards. A locale country missing
		// here falls back to "0001" in the constructor.
		COUNTRY_CODES = new HashMap();
		COUNTRY_CODES.put("IS", 354);
		COUNTRY_CODES.put("IE", 353);
		COUNTRY_CODES.put("AZ", 994);
		COUNTRY_CODES.put("AF", 93);
		COUNTRY_CODES.put("US", 1);
		COUNTRY_CODES.put("AS", 1);
		COUNTRY_CODES.put("VI", 1);
		COUNTRY_CODES.put("AE", 971);
		COUNTRY_CODES.put("DZ", 213);
		COUNTRY_CODES.put("AR", 54);
		COUNTRY_CODES.put("AW", 297);
		COUNTRY_CODES.put("AL", 355);
		COUNTRY_CODES.put("AM", 374);
		COUNTRY_CODES.put("AI", 1);
		COUNTRY_CODES.put("AO", 244);
		COUNTRY_CODES.put("AG", 1);
		COUNTRY_CODES.put("AD", 376);
		COUNTRY_CODES.put("YE", 967);
		COUNTRY_CODES.put("GB", 44);
		COUNTRY_CODES.put("IO", 246);
		COUNTRY_CODES.put("VG", 1);
		COUNTRY_CODES.put("IL", 972);
		COUNTRY_CODES.put("IT", 39);
		COUNTRY_CODES.put("IQ", 964);
		COUNTRY_CODES.put("IR", 98);
		COUNTRY_CODES.put("IN", 91);
		COUNTRY_CODES.put("ID", 62);
		COUNTRY_CODES.put("UG", 256);
		COUNTRY_CODES.put("UA", 380);
		COUNTRY_CODES.put("UZ", 998);
		COUNTRY_CODES.put("UY", 598);
		COUNTRY_CODES.put("EC", 593);
		COUNTRY_CODES.put("EG", 20);
		COUNTRY_CODES.put("EE", 372);
		COUNTRY_CODES.put("SZ", 268);
		COUNTRY_CODES.put("ET", 251);
		COUNTRY_CODES.put("ER", 291);
		COUNTRY_CODES.put("SV", 503);
		COUNTRY_CODES.put("AU", 61);
		COUNTRY_CODES.put("AT", 43);
		COUNTRY_CODES.put("AX", 358);
		COUNTRY_CODES.put("OM", 968);
		COUNTRY_CODES.put("NL", 31);
		COUNTRY_CODES.put("GH", 233);
		COUNTRY_CODES.put("GG", 44);
		COUNTRY_CODES.put("GY", 592);
		COUNTRY_CODES.put("KZ", 7);
		COUNTRY_CODES.put("QA", 974);
		COUNTRY_CODES.put("CA", 1);
		COUNTRY_CODES.put("CV", 238);
		COUNTRY_CODES.put("GA", 241);
		COUNTRY_CODES.put("CM", 237);
		COUNTRY_CODES.put("GM", 220);
		COUNTRY_CODES.put("KH", 855);
		COUNTRY_CODES.put("MP", 1);
		COUNTRY_CODES.put("GN", 224);
		COUNTRY_CODES.put("GW", 245);
		COUNTRY_CODES.put("CY", 357);
		COUNTRY_CODES.put("CU", 53);
		COUNTRY_CODES.put("CW", 599);
		COUNTRY_CODES.put("GR", 30);
		COUNTRY_CODES.put("KI", 686);
		COUNTRY_CODES.put("KG", 996);
		COUNTRY_CODES.put("GT", 502);
		COUNTRY_CODES.put("GP", 590);
		COUNTRY_CODES.put("GU", 1);
		COUNTRY_CODES.put("KW", 965);
		COUNTRY_CODES.put("CK", 682);
		COUNTRY_CODES.put("GL", 299);
		COUNTRY_CODES.put("CX", 61);
		COUNTRY_CODES.put("GD", 1);
		COUNTRY_CODES.put("HR", 385);
		COUNTRY_CODES.put("KY", 1);
		COUNTRY_CODES.put("KE", 254);
		COUNTRY_CODES.put("CI", 225);
		COUNTRY_CODES.put("CC", 61);
		COUNTRY_CODES.put("CR", 506);
		COUNTRY_CODES.put("KM", 269);
		COUNTRY_CODES.put("CO", 57);
		COUNTRY_CODES.put("CG", 242);
		COUNTRY_CODES.put("CD", 243);
		COUNTRY_CODES.put("SA", 966);
		COUNTRY_CODES.put("GS", 500);
		COUNTRY_CODES.put("WS", 685);
		COUNTRY_CODES.put("ST", 239);
		COUNTRY_CODES.put("BL", 590);
		COUNTRY_CODES.put("ZM", 260);
		COUNTRY_CODES.put("PM", 508);
		COUNTRY_CODES.put("SM", 378);
		COUNTRY_CODES.put("MF", 590);
		COUNTRY_CODES.put("SL", 232);
		COUNTRY_CODES.put("DJ", 253);
		COUNTRY_CODES.put("GI", 350);
		COUNTRY_CODES.put("JE", 44);
		COUNTRY_CODES.put("JM", 1);
		COUNTRY_CODES.put("GE", 995);
		COUNTRY_CODES.put("SY", 963);
		COUNTRY_CODES.put("SG", 65);
		COUNTRY_CODES.put("ZW", 263);
		COUNTRY_CODES.put("CH", 41);
		COUNTRY_CODES.put("SE", 46);
		COUNTRY_CODES.put("SD", 249);
		COUNTRY_CODES.put("SJ", 47);
		COUNTRY_CODES.put("ES", 34);
		COUNTRY_CODES.put("SR", 597);
		COUNTRY_CODES.put("LK", 94);
		COUNTRY_CODES.put("SK", 421);
		COUNTRY_CODES.put("SI", 386);
		COUNTRY_CODES.put("SC", 248);
		COUNTRY_CODES.put("GQ", 240);
		COUNTRY_CODES.put("SN", 221);
		COUNTRY_CODES.put("RS", 381);
		COUNTRY_CODES.put("KN", 1);
		COUNTRY_CODES.put("VC", 1);
		COUNTRY_CODES.put("SH", 290);
		COUNTRY_CODES.put("LC", 1);
		COUNTRY_CODES.put("SO", 252);
		COUNTRY_CODES.put("SB", 677);
		COUNTRY_CODES.put("TC", 1);
		COUNTRY_CODES.put("TH", 66);
		COUNTRY_CODES.put("KR", 82);
		COUNTRY_CODES.put("TW", 886);
		COUNTRY_CODES.put("TJ", 992);
		COUNTRY_CODES.put("TZ", 255);
		COUNTRY_CODES.put("CZ", 420);
		COUNTRY_CODES.put("TD", 235);
		COUNTRY_CODES.put("CF", 236);
		COUNTRY_CODES.put("CN", 86);
		COUNTRY_CODES.put("TN", 216);
		COUNTRY_CODES.put("KP", 850);
		COUNTRY_CODES.put("CL", 56);
		COUNTRY_CODES.put("TV", 688);
		COUNTRY_CODES.put("DK", 45);
		COUNTRY_CODES.put("DE", 49);
		COUNTRY_CODES.put("TG", 228);
		COUNTRY_CODES.put("TK", 690);
		COUNTRY_CODES.put("DO", 1);
		COUNTRY_CODES.put("DM", 1);
		COUNTRY_CODES.put("TT", 1);
		COUNTRY_CODES.put("TM", 993);
		COUNTRY_CODES.put("TR", 90);
		COUNTRY_CODES.put("TO", 676);
		COUNTRY_CODES.put("NG", 234);
		COUNTRY_CODES.put("NR", 674);
		COUNTRY_CODES.put("NA", 264);
		COUNTRY_CODES.put("AQ", 672);
		COUNTRY_CODES.put("NU", 683);
		COUNTRY_CODES.put("NI", 505);
		COUNTRY_CODES.put("NE", 227);
		COUNTRY_CODES.put("JP", 81);
		COUNTRY_CODES.put("EH", 282);
		COUNTRY_CODES.put("NC", 687);
		COUNTRY_CODES.put("NZ", 64);
		COUNTRY_CODES.put("NP", 977);
		COUNTRY_CODES.put("NF", 672);
		COUNTRY_CODES.put("NO", 47);
		COUNTRY_CODES.put("BH", 973);
		COUNTRY_CODES.put("HT", 509);
		COUNTRY_CODES.put("PK", 92);
		COUNTRY_CODES.put("VA", 39);
		COUNTRY_CODES.put("PA", 507);
		COUNTRY_CODES.put("VU", 678);
		COUNTRY_CODES.put("BS", 1);
		COUNTRY_CODES.put("PG", 675);
		COUNTRY_CODES.put("BM", 1);
		COUNTRY_CODES.put("PW", 680);
		COUNTRY_CODES.put("PY", 595);
		COUNTRY_CODES.put("BB", 1);
		COUNTRY_CODES.put("HU", 36);
		COUNTRY_CODES.put("BD", 880);
		COUNTRY_CODES.put("TL", 670);
		COUNTRY_CODES.put("FJ", 679);
		COUNTRY_CODES.put("PH", 63);
		COUNTRY_CODES.put("FI", 358);
		COUNTRY_CODES.put("BT", 975);
		COUNTRY_CODES.put("PR", 1);
		COUNTRY_CODES.put("FO", 298);
		COUNTRY_CODES.put("FK", 500);
		COUNTRY_CODES.put("BR", 55);
		COUNTRY_CODES.put("FR", 33);
		COUNTRY_CODES.put("GF", 594);
		COUNTRY_CODES.put("PF", 689);
		COUNTRY_CODES.put("BG", 359);
		COUNTRY_CODES.put("BF", 226);
		COUNTRY_CODES.put("BN", 673);
		COUNTRY_CODES.put("BI", 257);
		COUNTRY_CODES.put("VN", 84);
		COUNTRY_CODES.put("BJ", 229);
		COUNTRY_CODES.put("VE", 58);
		COUNTRY_CODES.put("BY", 375);
		COUNTRY_CODES.put("BZ", 501);
		COUNTRY_CODES.put("PE", 51);
		COUNTRY_CODES.put("BE", 32);
		COUNTRY_CODES.put("PL", 48);
		COUNTRY_CODES.put("BA", 387);
		COUNTRY_CODES.put("BW", 267);
		COUNTRY_CODES.put("BQ", 599);
		COUNTRY_CODES.put("BO", 591);
		COUNTRY_CODES.put("PT", 351);
		COUNTRY_CODES.put("HK", 852);
		COUNTRY_CODES.put("HN", 504);
		COUNTRY_CODES.put("MH", 692);
		COUNTRY_CODES.put("MO", 853);
		COUNTRY_CODES.put("MK", 389);
		COUNTRY_CODES.put("MG", 261);
		COUNTRY_CODES.put("YT", 262);
		COUNTRY_CODES.put("MW", 265);
		COUNTRY_CODES.put("ML", 223);
		COUNTRY_CODES.put("MT", 356);
		COUNTRY_CODES.put("MQ", 596);
		COUNTRY_CODES.put("MY", 60);
		COUNTRY_CODES.put("IM", 44);
		COUNTRY_CODES.put("FM", 691);
		COUNTRY_CODES.put("ZA", 27);
		COUNTRY_CODES.put("SS", 211);
		COUNTRY_CODES.put("MM", 95);
		COUNTRY_CODES.put("MX", 52);
		COUNTRY_CODES.put("MU", 230);
		COUNTRY_CODES.put("MR", 222);
		COUNTRY_CODES.put("MZ", 258);
		COUNTRY_CODES.put("MC", 377);
		COUNTRY_CODES.put("MV", 960);
		COUNTRY_CODES.put("MD", 373);
		COUNTRY_CODES.put("MA", 212);
		COUNTRY_CODES.put("MN", 976);
		COUNTRY_CODES.put("ME", 382);
		COUNTRY_CODES.put("MS", 1);
		COUNTRY_CODES.put("JO", 962);
		COUNTRY_CODES.put("LA", 856);
		COUNTRY_CODES.put("LV", 371);
		COUNTRY_CODES.put("LT", 370);
		COUNTRY_CODES.put("LY", 218);
		COUNTRY_CODES.put("LI", 423);
		COUNTRY_CODES.put("LR", 231);
		COUNTRY_CODES.put("RO", 40);
		COUNTRY_CODES.put("LU", 352);
		COUNTRY_CODES.put("RW", 250);
		COUNTRY_CODES.put("LS", 266);
		COUNTRY_CODES.put("LB", 961);
		COUNTRY_CODES.put("RE", 262);
		COUNTRY_CODES.put("RU", 7);
		COUNTRY_CODES.put("WF", 681);
	}
	
	/**
	 * Created by the first getInstance call and reused after that. Later calls ignore their
	 * context argument.
	 */
	private static FirmupInfo instance = null;
	
	/**
	 * Both parse methods return at once while this is null. parseFirmwareInfo also uses it to open
	 * its output file.
	 */
	private Context context = null;
	private String appName = "";
	private String appVersion = "";
	private String language = "";
	private String countryCode = "";
	/**
	 * Sent as firmup_mode in the demand. It stays "0001" until a mode element or setFirmupMode
	 * replaces it, and a new parseProductIds call does not reset it.
	 */
	private String firmupMode = "0001";
	/**
	 * Holds the text of the last license_agreement element read by parseFirmwareInfo. It is ""
	 * until then and is not reset between parses.
	 */
	private String licenseAgreement = "";
	
	/**
	 * These describe the attached hardware and are filled by parseProductIds. The same objects and
	 * list are kept for the life of the instance and are only cleared, so references returned by
	 * the getters see every later parse.
	 */
	private FirmwareItem bodyInfo = new FirmwareItem();
	private List lensInfos = new ArrayList();
	private FirmwareItem flashInfo = new FirmwareItem();
	
	/**
	 * These stay null until parseFirmwareInfo files a firmware_info of the matching kind. After
	 * that, parseProductIds clears them in place rather than nulling them, so the getters return
	 * an item whose fields are all "".
	 */
	private FirmwareItem bodyUpdate = null;
	private FirmwareItem lensUpdate = null;
	private FirmwareItem flashUpdate = null;
	
	/**
	 * Keeps a version made only of digits and hyphens and replaces anything else, including an
	 * empty value, with "00001000". For example, "0110" is kept, while "1.10" (it has a dot)
	 * becomes "00001000".
	 */
	private String sanitizeVersion(String version) {
		if (Utilities.isEmpty(version) || !version.matches("^[\\-0-9]+$"))
			version = "00001000";
		return version;
	}
	
	/**
	 * Private, so instances come only from getInstance. Every app-level value is read here once
	 * and is not refreshed later, for example if the locale changes.
	 */
	private FirmupInfo(Context context) {
		this.context = context;

		Resources res = this.context.getResources();
		this.appName = res.getString(R.string.app_name);

		PackageManager pm = this.context.getPackageManager();
		try {
			// If the package lookup fails, the stack trace is printed and appVersion keeps its ""
			// default. buildDemandXml later pads that to "0000".
			this.appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		this.language = AnalyticsTracker.getLanguageCode();
		// Falls back to "ENU" when the tracker returns null or an empty code. The null test comes
		// first, so isEmpty is never called on null.
		if(this.language == null || this.language.isEmpty()) this.language = "ENU";
		String countryName = res.getConfiguration().locale.getCountry();
		Integer countryCode = (Integer)COUNTRY_CODES.get(countryName);
		if (countryCode != null) {
			this.countryCode = String.format(Locale.US, "%04d", countryCode);
		}
		if(Utilities.isEmpty(this.countryCode))	this.countryCode = "0001";
		// Logs the four resolved values. The labels read app name, app version, app language and
		// app region.
		AppLogger.debugIfLoggable(LOG_TAG, "FirmupInfo " + "アプリ名=" + this.appName);
		AppLogger.debugIfLoggable(LOG_TAG, "FirmupInfo " + "アプリバージョン=" + this.appVersion);
		AppLogger.debugIfLoggable(LOG_TAG, "FirmupInfo " + "アプリ言語=" + this.language);
		AppLogger.debugIfLoggable(LOG_TAG, "FirmupInfo " + "アプリ地域=" + this.countryCode);
	}
	
	/**
	 * Only the context from the first call is stored; every later call returns the same object.
	 */
	public static FirmupInfo getInstance(Context context) {
		if (instance == null ) instance = new FirmupInfo(context);
		return instance;
	}
	
	public FirmwareItem getBodyInfo() {
		return bodyInfo;
	}

	public FirmwareItem getFlashInfo() {
		return flashInfo;
	}

	
	/**
	 * Counts every lens parsed from the last ProductIDs document, although buildDemandXml and
	 * parseFirmwareInfo use only the first one.
	 */
	public int getLensCount() {
		return lensInfos.size();
	}

	/**
	 * Returns the live list of FirmwareItem objects in document order, not a copy. parseProductIds
	 * clears and refills this same list.
	 */
	public List getLensInfos() {
		return lensInfos;
	}
	
	public String getLicenseAgreement() {
		return licenseAgreement;
	}

	public FirmwareItem getBodyUpdate() {
		return bodyUpdate;
	}

	public FirmwareItem getFlashUpdate() {
		return flashUpdate;
	}
	
	public FirmwareItem getLensUpdate() {
		return lensUpdate;
	}

	
	
	/**
	 * Builds a firmware_demand tree in memory and serializes it with a default Transformer. Any
	 * exception along the way is printed, and the method then returns "" rather than partial XML.
	 */
	public String buildDemandXml() {
		
		String xml = "";
		
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = dbfactory.newDocumentBuilder();
			Document document = builder.newDocument();
			Element firmware_demand = document.createElement("firmware_demand");
			
			Element revision = document.createElement("revision");
			// revision, mac_address, application, type and os are fixed values. Only time,
			// language, version, country_code and the hardware entries vary between calls.
			Text revision_text = document.createTextNode("0001");
			revision.appendChild(revision_text);
			firmware_demand.appendChild(revision);
			
			Element mac_address = document.createElement("mac_address");
			Text mac_address_text = document.createTextNode("00-00-00-00-00-00");
			mac_address.appendChild(mac_address_text);
			firmware_demand.appendChild(mac_address);
			
			// The timestamp uses the Asia/Tokyo zone, not the device zone, and has fourteen digits
			// from year down to seconds. Locale.US keeps the digits ASCII.
			SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
			simpledateformat.setTimeZone(calendar.getTimeZone());
			String timeStamp = simpledateformat.format(calendar.getTime());
			Element time = document.createElement("time");
			Text time_text = document.createTextNode(timeStamp);
			time.appendChild(time_text);
			firmware_demand.appendChild(time);
			
			Element language = document.createElement("language");
			Text language_text = document.createTextNode(this.language);
			language.appendChild(language_text);
			firmware_demand.appendChild(language);
			
			Element application = document.createElement("application");
			Text application_text = document.createTextNode("FWUT");
			application.appendChild(application_text);
			firmware_demand.appendChild(application);
			
			Element type = document.createElement("type");
			Text type_text = document.createTextNode("0000");
			type.appendChild(type_text);
			firmware_demand.appendChild(type);

			// Removes the dots and right-pads with zeros up to four characters. For example, "1.2"
			// becomes "12" and then "1200", and "2.1.0" becomes "210" and then "2100". "1.10.3"
			// becomes "1103" and needs no padding, and longer results are never cut.
			String noDotAppVersion = appVersion.replace(".", "");
			int appVersionLength = noDotAppVersion.length();
			for (int i = appVersionLength; i < 4; i++) {
				noDotAppVersion += "0";
			}
			Element version = document.createElement("version");
			Text version_text = document.createTextNode(noDotAppVersion);
			version.appendChild(version_text);
			firmware_demand.appendChild(version);
			
			Element os = document.createElement("os");
			Text os_text = document.createTextNode("Android");
			os.appendChild(os_text);
			firmware_demand.appendChild(os);
			
			Element country_code = document.createElement("country_code");
			Text country_code_text = document.createTextNode(this.countryCode);
			country_code.appendChild(country_code_text);
			firmware_demand.appendChild(country_code);
			
			// firmup_mode always comes first inside hardwares, followed by one hardware_info for
			// each reported device.
			Element hardwares = document.createElement("hardwares");
			firmware_demand.appendChild(hardwares);

			Element firmup_mode = document.createElement("firmup_mode");
			Text firmup_mode_text = document.createTextNode(this.firmupMode);
			firmup_mode.appendChild(firmup_mode_text);
			hardwares.appendChild(firmup_mode);

			// The body entry is always written, even before any ProductIDs are parsed. In that
			// case hard_code and serial_no are empty and firmware_version falls back to
			// "00001000".
			Element hardware_info_E = document.createElement("hardware_info");
			hardwares.appendChild(hardware_info_E);
			{
				Element hard_code_E = document.createElement("hard_code");
				Text hard_code_E_text = document.createTextNode(bodyInfo.getHardCode());
				hard_code_E.appendChild(hard_code_E_text);
				hardware_info_E.appendChild(hard_code_E);

				Element firmware_version_E = document.createElement("firmware_version");
				Text firmware_version_E_text = document.createTextNode(sanitizeVersion(bodyInfo.getFirmwareVersion()));
				firmware_version_E.appendChild(firmware_version_E_text);
				hardware_info_E.appendChild(firmware_version_E);

				Element serial_no_E = document.createElement("serial_no");
				Text serial_no_E_text = document.createTextNode(bodyInfo.getSerialNo());
				serial_no_E.appendChild(serial_no_E_text);
				hardware_info_E.appendChild(serial_no_E);
			}
			
			// Only the first lens in the list is reported; any others are left out of the demand.
			if(!lensInfos.isEmpty()) {
				Element hardware_info_L = document.createElement("hardware_info");
				hardwares.appendChild(hardware_info_L);
				{
					FirmwareItem lensInfo = (FirmwareItem)lensInfos.get(0);
					Element hard_code_L = document.createElement("hard_code");
					Text hard_code_L_text = document.createTextNode(lensInfo.getHardCode());
					hard_code_L.appendChild(hard_code_L_text);
					hardware_info_L.appendChild(hard_code_L);

					Element firmware_version_L = document.createElement("firmware_version");
					Text firmware_version_L_text = document.createTextNode(sanitizeVersion(lensInfo.getFirmwareVersion()));
					firmware_version_L.appendChild(firmware_version_L_text);
					hardware_info_L.appendChild(firmware_version_L);

					Element serial_no_L = document.createElement("serial_no");
					Text serial_no_L_text = document.createTextNode(lensInfo.getSerialNo());
					serial_no_L.appendChild(serial_no_L_text);
					hardware_info_L.appendChild(serial_no_L);
				}
			}

			// The flash entry is included only when a flash hard code was parsed. An empty code,
			// which clear() restores, means there is no flash.
			if(!flashInfo.getHardCode().isEmpty()) {
				Element hardware_info_F = document.createElement("hardware_info");
				hardwares.appendChild(hardware_info_F);
				{
					Element hard_code_F = document.createElement("hard_code");
					Text hard_code_F_text = document.createTextNode(flashInfo.getHardCode());
					hard_code_F.appendChild(hard_code_F_text);
					hardware_info_F.appendChild(hard_code_F);

					Element firmware_version_F = document.createElement("firmware_version");
					Text firmware_version_F_text = document.createTextNode(sanitizeVersion(flashInfo.getFirmwareVersion()));
					firmware_version_F.appendChild(firmware_version_F_text);
					hardware_info_F.appendChild(firmware_version_F);

					Element serial_no_F = document.createElement("serial_no");
					Text serial_no_F_text = document.createTextNode(flashInfo.getSerialNo());
					serial_no_F.appendChild(serial_no_F_text);
					hardware_info_F.appendChild(serial_no_F);
				}
			}

			document.appendChild(firmware_demand);

			StringWriter sw = new StringWriter();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new DOMSource(document),new StreamResult(sw));
			// The demand text is taken only after transform returns, so a failed transform leaves
			// xml as "".
			xml = sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return xml;		
	}
	
	/**
	 * Reads a ProductIDs document given as UTF-8 bytes and replaces the hardware state. All items
	 * are cleared before parsing starts. A parse error is printed and keeps whatever was read up
	 * to that point.
	 */
	public void parseProductIds(byte[] byteProductIdsXml) {
		
		if(context == null) return;

		// 各ハードウェアのProduct情報をクリアする
		if(bodyInfo != null) bodyInfo.clear();
		// The update items are cleared in place, not set back to null.
		if(bodyUpdate != null) bodyUpdate.clear();
		if(lensInfos != null) lensInfos.clear();
		if(lensUpdate != null) lensUpdate.clear();
		if(flashInfo != null) flashInfo.clear();
		if(flashUpdate != null) flashUpdate.clear();
		
		try {
			// Only START_TAG events drive the state; END_TAG events are ignored. As a result, a
			// hardware flag stays set until another Body, Lens or Flash tag starts.
			XmlPullParser xmlParser = Xml.newPullParser();
			String strXml = new String(byteProductIdsXml, "UTF-8");
			StringReader stringReader = new StringReader(strXml);
			xmlParser.setInput(stringReader);
			boolean getBody = false;
			boolean getLens = false;
			boolean getFlash = false;
			for (int eventType = xmlParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = xmlParser.next() ) {
				
				if (XmlPullParser.START_TAG == eventType) {
					String tagName = xmlParser.getName();
					// After any of these three tags, exactly one of getBody, getLens and getFlash
					// is true. A ProductID that comes before all of them is dropped, because every
					// flag is still false.
					if (tagName.equals("Body")) {
						getBody = true;
						getLens = false;
						getFlash = false;
					} else if (tagName.equals("Lens")) {
						getBody = false;
						getLens = true;
						getFlash = false;
					} else if (tagName.equals("Flash")) {
						getBody = false;
						getLens = false;
						getFlash = true;
					} else if (tagName.equals("ProductIDs")) {
						// container element only, nothing to read
					} else if (tagName.equals("ProductID")) {
						// nextText leaves the parser on the matching end tag, so the loop's next()
						// continues after the element. For example, "ABC-0110-123" splits into
						// hard code "ABC", version "0110" and serial "123". A value that splits
						// into two or four parts, such as "ABC-01-10-123", is ignored.
						String strContent = xmlParser.nextText();
						String[] strArray = strContent.split("-");
						// A later body ProductID overwrites an earlier one. Only the body version
						// is sanitized here; lens and flash versions are stored as read and are
						// sanitized only when the demand is built.
						if (getBody) {
							if (3 == strArray.length) {
								bodyInfo.setHardCode(strArray[0]);
								bodyInfo.setFirmwareVersion(sanitizeVersion(strArray[1]));
								bodyInfo.setSerialNo(strArray[2]);
							}
						}
						// Each lens ProductID with three parts adds a new item, so several lenses
						// give several list entries in document order.
						if(getLens) {
							FirmwareItem firmwareInfo = new FirmwareItem();
							if (3 == strArray.length) {
								firmwareInfo.setHardCode(strArray[0]);
								firmwareInfo.setFirmwareVersion(strArray[1]);
								firmwareInfo.setSerialNo(strArray[2]);
								lensInfos.add(firmwareInfo);
							}
						}
						// As with the body, a repeated flash entry overwrites the earlier one.
						if(getFlash) {
							if (3 == strArray.length) {
								flashInfo.setHardCode(strArray[0]);
								flashInfo.setFirmwareVersion(strArray[1]);
								flashInfo.setSerialNo(strArray[2]);
							}
						}
					} else if (tagName.equals("mode")) {
						// A mode element may appear anywhere in the document. Its text replaces
						// firmupMode for the next demand.
						firmupMode = xmlParser.nextText();
					}
					// Stops the loop if reading element text already reached the end of input, so
					// next() is not called past END_DOCUMENT.
					if(XmlPullParser.END_DOCUMENT == xmlParser.getEventType()) {
						break;
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the firmware reply as UTF-8, turning each firmware_info block into a new FirmwareItem
	 * filed by hardware_kind. It then saves the same text as the app-private file "firmInfo.xml".
	 * It must run after parseProductIds, because hard codes are copied from bodyInfo, lensInfos
	 * and flashInfo. Update items are not cleared first, so a kind missing from this reply keeps
	 * its earlier item.
	 */
	public void parseFirmwareInfo(byte[] byteFirmwareInfoXml) {

		if (context == null) return;
				
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			String strXml = new String(byteFirmwareInfoXml, "UTF-8");
			StringReader stringReader = new StringReader(strXml);
			xmlParser.setInput(stringReader);
			// Non-null only between a firmware_info start tag and its end tag. The null and
			// isEmpty checks below skip child values outside such a block, and skip empty values.
			FirmwareItem firmwareItem = null;
			for (int eventType = xmlParser.getEventType(); XmlPullParser.END_DOCUMENT != eventType; eventType = xmlParser.next() ) {
				
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = xmlParser.getName();
					if (tagName.equals("license_agreement")) {
						// license_agreement is read wherever it appears, inside or outside a
						// firmware_info block.
						licenseAgreement = xmlParser.nextText();
					} else if (tagName.equals("firmware_info")) {
						firmwareItem = new FirmwareItem();
					} else if (tagName.equals("model_name")) {
						String param = xmlParser.nextText();
						if(!param.isEmpty() && firmwareItem != null) firmwareItem.setModelName(param);
					} else if (tagName.equals("hardware_kind")) {
						String param = xmlParser.nextText();
						if(!param.isEmpty() && firmwareItem != null) firmwareItem.setHardwareKind(param);
					} else if (tagName.equals("version")) {
						String param = xmlParser.nextText();
						if(!param.isEmpty() && firmwareItem != null) firmwareItem.setVersion(param);
					} else if (tagName.equals("file_name")) {
						String param = xmlParser.nextText();
						if(!param.isEmpty() && firmwareItem != null) firmwareItem.setFileName(param);
					} else if (tagName.equals("file_size")) {
						String param = xmlParser.nextText();
						if(!param.isEmpty() && firmwareItem != null) firmwareItem.setFileSize(param);
					} else if (tagName.equals("url")) {
						String param = xmlParser.nextText();
						if(!param.isEmpty() && firmwareItem != null) firmwareItem.setUrl(param);
					} else if (tagName.equals("detail_url")) {
						String param = xmlParser.nextText();
						if(!param.isEmpty() && firmwareItem != null) firmwareItem.setDetailUrl(param);
					}
					if(XmlPullParser.END_DOCUMENT == xmlParser.getEventType()) break;
				} else if (XmlPullParser.END_TAG == eventType) {
					String endTagName = xmlParser.getName();
					// When firmware_info closes, the item is filed by kind: "E" becomes
					// bodyUpdate, "L" becomes lensUpdate, and any other non-empty kind becomes
					// flashUpdate. An item without a kind is discarded. A later block of the same
					// kind replaces the earlier one.
					if (endTagName.equals("firmware_info") && firmwareItem != null) {
						String hardwareKind = firmwareItem.getHardwareKind();
						if(!hardwareKind.isEmpty()) {
							if(hardwareKind.equals("E")) {
								bodyUpdate = firmwareItem;
								// The update item takes its hard code from the hardware parsed
								// earlier. If nothing was parsed, it gets "".
								bodyUpdate.setHardCode(bodyInfo.getHardCode());
							} else if(hardwareKind.equals("L")) {
								lensUpdate = firmwareItem;
								// The lens update takes the first lens's hard code, and keeps ""
								// when no lens is listed.
								if(!lensInfos.isEmpty()) {
									FirmwareItem lensInfo = (FirmwareItem)lensInfos.get(0);
									lensUpdate.setHardCode(lensInfo.getHardCode());
								}
							} else {
								flashUpdate = firmwareItem;
								flashUpdate.setHardCode(flashInfo.getHardCode());
							}
						}
						// Reset so that tags arriving after this block, and before the next
						// firmware_info start, are not written into the item just filed.
						firmwareItem = null;
					}
				}
			}
			// The same text is parsed a second time into a DOM, only so it can be written out. If
			// the pull pass threw, this step never runs and no file is written. A failure here
			// leaves the update fields that were already set.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					new ByteArrayInputStream(strXml.getBytes()));
			// MODE_PRIVATE replaces any earlier firmInfo.xml in the app's internal storage. The
			// output is written as UTF-8 with indentation turned on.
			FileOutputStream fileoutputstream = context.openFileOutput("firmInfo.xml",Context.MODE_PRIVATE);
			StreamResult  result = new StreamResult (fileoutputstream);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), result);
			fileoutputstream.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Overrides the mode sent in the next demand. A later mode element in a ProductIDs document
	 * replaces it again.
	 */
	public void setFirmupMode(String firmupMode) {
		this.firmupMode = firmupMode;
	}

	// ボディ/レンズ/ファームを統合したファームアップ情報
	public class FirmwareItem {
		/**
		 * Used both for attached hardware (hard code, firmware version, serial) and for update
		 * offers (model, kind, version, file and URL data). Every field starts as "". The parsers
		 * in this class store only split or nextText results, never null.
		 */
		private String modelName = "";
		private String hardCode = "";
		private String firmwareVersion = "";
		private String serialNo = "";
		private String hardwareKind = "";
		private String fileName = "";
		private String fileSize = "";
		private String url = "";
		private String detailUrl = "";
		private String version = "";

		/**
		 * Resets every field to "", the same state as a new item. parseProductIds relies on this,
		 * and buildDemandXml reads an empty flash hard code as "no flash".
		 */
		public void clear() {
			this.modelName = "";
			this.hardCode = "";
			this.firmwareVersion = "";
			this.serialNo = "";
			this.hardwareKind = "";
			this.fileName = "";
			this.fileSize = "";
			this.url = "";
			this.detailUrl = "";
			this.version = "";
		}
	
		public String getDetailUrl() {
			return detailUrl;
		}
		public String getFileSize() {
			return fileSize;
		}
		public String getUrl() {
			return url;
		}
		
		/**
		 * parseFirmwareInfo reads this to choose which update slot an item fills.
		 */
		public String getHardwareKind() {
			return hardwareKind;
		}
	
		public String getHardCode() {
			return hardCode;
		}
	
		public String getModelName() {
			return modelName;
		}
	
		public String getVersion() {
			return version;
		}

		public String getSerialNo() {
			return serialNo;
		}

		/**
		 * Returns the same value as getSerialNo.
		 */
		public String getSerialNumber() {
			return getSerialNo();
		}

		public String getFirmwareVersion() {
			return firmwareVersion;
		}

		public void setDetailUrl(String detailUrl) {
			this.detailUrl = detailUrl;
		}
	
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
	
		public void setFileSize(String fileSize) {
			this.fileSize = fileSize;
		}
	
		public void setUrl(String url) {
			this.url = url;
		}
	
		public void setHardwareKind(String hardwareKind) {
			this.hardwareKind = hardwareKind;
		}
	
		public void setHardCode(String hardCode) {
			this.hardCode = hardCode;
		}
	
		public void setModelName(String modelName) {
			this.modelName = modelName;
		}
	
		public void setVersion(String version) {
			this.version = version;
		}

		public void setSerialNo(String serialNo) {
			this.serialNo = serialNo;
		}

		public void setFirmwareVersion(String firmwareVersion) {
			this.firmwareVersion = firmwareVersion;
		}
	}
}
