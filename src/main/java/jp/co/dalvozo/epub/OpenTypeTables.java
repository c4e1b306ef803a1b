/*
 * Builds lookup tables that turn numeric font metadata codes (font formats, name-record IDs,
 * platforms, per-platform encodings, Mac scripts, and Windows and Mac languages) into readable
 * rows. Each code set starts as a static array of string rows whose first column is the numeric ID
 * written as text. The constructor creates one sorted, synchronized map per code set and then
 * fills all nine from those arrays, keyed by the parsed ID. Callers read the filled maps through
 * the getters. Nothing is added after construction.
 */
package jp.co.dalvozo.epub;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every instance rebuilds the same nine maps from the static row arrays. Two instances therefore
 * hold separate maps, but the map values are the same row arrays. A lookup gives the whole row, so
 * column 0 is still the ID text and column 1 the display name.
 */
final class OpenTypeTables
{
	/**
	 * Two columns per row, the decimal ID and a label. populate parses "1" to the key 1, so the
	 * key range here is 1 to 4 and get(0) returns null.
	 */
	private static String[][] fontFormatNames =
		{{"1", "TrueType"},
		{"2", "OpenType(TrueType Outlines)"},
		{"3", "OpenType(PostScript Outlines)"},
		{"4", "TrueType Collections"}};
	
	/**
	 * IDs run without gaps from 0 to 22, so getNameIds().get(n) is non-null for exactly 0 <= n <=
	 * 22. Any other record ID has no row and must be handled as null by the caller.
	 */
	private static String[][] nameIdNames =
		{{"0", "Copyright notice"},
		{"1", "Font Family name"},
		{"2", "Font Subfamily name"},
		{"3", "Unique font identifier"},
		{"4", "Full font name"},
		{"5", "Version string"},
		{"6", "Postscript name"},
		{"7", "Trademark"},
		{"8", "Manufacturer Name"},
		{"9", "Designer name"},
		{"10", "Description"},
		{"11", "URL Vendor"},
		{"12", "URL Designer"},
		{"13", "License Description"},
		{"14", "License Info URL"},
		{"15", "Reserved"},
		{"16", "Preferred Family"},
		{"17", "Preferred Subfamily"},
		{"18", "Compatible Full (Macintosh only)"},
		{"19", "Sample text"},
		{"20", "PostScript CID findfont name"},
		{"21", "WWS Family Name"},
		{"22", "WWS Subfamily Name"}};
	
	/**
	 * Keys 0 to 4 after parsing. Its IDs are what select which of the encoding tables below
	 * applies, though this class itself never links them.
	 */
	private static String[][] platformNames =
		{{"0", "Unicode"},
		{"1", "Macintosh"},
		{"2", "ISO [deprecated]"},
		{"3", "Windows"},
		{"4", "Custom"}};
	
	/**
	 * Third column holds a name string paired with each encoding ID. Rows 3 and 5 share "UTF-16",
	 * and rows 4 and 6 share "UTF-32", so a reverse lookup by that column would not be unique.
	 */
	private static String[][] unicodeEncodingNames =
		{{"0", "Unicode 1.0 semantics", "Java"},
		{"1", "Unicode 1.1 semantics", "Java"},
		{"2", "ISO/IEC 10646 semantics", "ISO-10646-UCS-2"},
		{"3", "Unicode 2.0 and onwards semantics; Unicode BMP only (cmap subtable formats 0-4-6).", "UTF-16"},
		{"4", "Unicode 2.0 and onwards semantics; Unicode full repertoire (cmap subtable formats 0-4-6-10-12).", "UTF-32"},
		{"5", "Unicode Variation Sequences (cmap subtable format 14).", "UTF-16"},
		{"6", "Unicode full repertoire (cmap subtable formats 0-4-6-10-12-13).", "UTF-32"}};
	
	// Entries without a known charset keep a null third column
	private static String[][] macScriptNames =
		{{"0", "Roman", "MacRoman"},
		{"1", "Japanese", "Shift_JIS"},
		{"2", "Chinese (Traditional)", null},
		{"3", "Korean", null},
		{"4", "Arabic", null},
		{"5", "Hebrew", null},
		{"6", "Greek", null},
		{"7", "Russian", null},
		{"8", "RSymbol", "MacSymbol"},
		{"9", "Devanagari", null},
		{"10", "Gurmukhi", null},
		{"11", "Gujarati", null},
		{"12", "Oriya", null},
		{"13", "Bengali", null},
		{"14", "Tamil", null},
		{"15", "Telugu", null},
		{"16", "Kannada", null},
		{"17", "Malayalam", null},
		{"18", "Sinhalese", null},
		{"19", "Burmese", null},
		{"20", "Khmer", null},
		{"21", "Thai", null},
		{"22", "Laotian", null},
		{"23", "Georgian", null},
		{"24", "Armenian", null},
		{"25", "Chinese (Simplified)", null},
		{"26", "Tibetan", null},
		{"27", "Mongolian", null},
		{"28", "Geez", null},
		{"29", "Slavic", null},
		{"30", "Vietnamese", null},
		{"31", "Sindhi", null},
		{"32", "Uninterpreted", null}};

	/**
	 * Three rows keyed 0 to 2, each with a label and a charset-style name in the third column.
	 */
	private static String[][] isoEncodingNames =
		{{"0", "7-bit ASCII", "US-ASCII"},
		{"1", "ISO 10646", "ISO-10646-UCS-2"},
		{"2", "ISO 8859-1", "ISO-8859-1"}};

	/**
	 * Rows 3, 7, 8 and 9 carry null in the third column, so a caller that passes column 2 on as a
	 * charset name must check for null first. Keys are contiguous from 0 to 10.
	 */
	private static String[][] windowsEncodingNames =
		{{"0", "Symbol", "ISO-8859-1"},
		{"1", "Unicode BMP (UCS-2)", "UTF-16"},
		{"2", "ShiftJIS", "Shift_JIS"},
		{"3", "PRC", null},
		{"4", "Big5", "Big5_HKSCS"},
		{"5", "Wansung", "GB18030"},
		{"6", "Johab", "x-Johab"},
		{"7", "Reserved", null},
		{"8", "Reserved", null},
		{"9", "Reserved", null},
		{"10", "Unicode UCS-4", "UTF-32"}};

	// Windows language IDs in hexadecimal, language name, region
	private static String[][] windowsLanguageNames =
		{{"0436", "Afrikaans", "South Africa"},
		{"041C", "Albanian", "Albania"},
		{"0484", "Alsatian", "France"},
		{"045E", "Amharic", "Ethiopia"},
		{"1401", "Arabic", "Algeria"},
		{"3C01", "Arabic", "Bahrain"},
		{"0C01", "Arabic", "Egypt"},
		{"0801", "Arabic", "Iraq"},
		{"2C01", "Arabic", "Jordan"},
		{"3401", "Arabic", "Kuwait"},
		{"3001", "Arabic", "Lebanon"},
		{"1001", "Arabic", "Libya"},
		{"1801", "Arabic", "Morocco"},
		{"2001", "Arabic", "Oman"},
		{"4001", "Arabic", "Qatar"},
		{"0401", "Arabic", "Saudi Arabia"},
		{"2801", "Arabic", "Syria"},
		{"1C01", "Arabic", "Tunisia"},
		{"3801", "Arabic", "U.A.E."},
		{"2401", "Arabic", "Yemen"},
		{"042B", "Armenian", "Armenia"},
		{"044D", "Assamese", "India"},
		{"082C", "Azeri (Cyrillic)", "Azerbaijan"},
		{"042C", "Azeri (Latin)", "Azerbaijan"},
		{"046D", "Bashkir", "Russia"},
		{"042D", "Basque", "Basque"},
		{"0423", "Belarusian", "Belarus"},
		{"0845", "Bengali", "Bangladesh"},
		{"0445", "Bengali", "India"},
		{"201A", "Bosnian (Cyrillic)", "Bosnia and Herzegovina"},
		{"141A", "Bosnian (Latin)", "Bosnia and Herzegovina"},
		{"047E", "Breton", "France"},
		{"0402", "Bulgarian", "Bulgaria"},
		{"0403", "Catalan", "Catalan"},
		{"0C04", "Chinese", "Hong Kong S.A.R."},
		{"1404", "Chinese", "Macao S.A.R."},
		{"0804", "Chinese", "People's Republic of China"},
		{"1004", "Chinese", "Singapore"},
		{"0404", "Chinese", "Taiwan"},
		{"0483", "Corsican", "France"},
		{"041A", "Croatian", "Croatia"},
		{"101A", "Croatian (Latin)", "Bosnia and Herzegovina"},
		{"0405", "Czech", "Czech Republic"},
		{"0406", "Danish", "Denmark"},
		{"048C", "Dari", "Afghanistan"},
		{"0465", "Divehi", "Maldives"},
		{"0813", "Dutch", "Belgium"},
		{"0413", "Dutch", "Netherlands"},
		{"0C09", "English", "Australia"},
		{"2809", "English", "Belize"},
		{"1009", "English", "Canada"},
		{"2409", "English", "Caribbean"},
		{"4009", "English", "India"},
		{"1809", "English", "Ireland"},
		{"2009", "English", "Jamaica"},
		{"4409", "English", "Malaysia"},
		{"1409", "English", "New Zealand"},
		{"3409", "English", "Republic of the Philippines"},
		{"4809", "English", "Singapore"},
		{"1C09", "English", "South Africa"},
		{"2C09", "English", "Trinidad and Tobago"},
		{"0809", "English", "United Kingdom"},
		{"0409", "English", "United States"},
		{"3009", "English", "Zimbabwe"},
		{"0425", "Estonian", "Estonia"},
		{"0438", "Faroese", "Faroe Islands"},
		{"0464", "Filipino", "Philippines"},
		{"040B", "Finnish", "Finland"},
		{"080C", "French", "Belgium"},
		{"0C0C", "French", "Canada"},
		{"040C", "French", "France"},
		{"140c", "French", "Luxembourg"},
		{"180C", "French", "Principality of Monoco"},
		{"100C", "French", "Switzerland"},
		{"0462", "Frisian", "Netherlands"},
		{"0456", "Galician", "Galician"},
		{"0437", "Georgian", "Georgia"},
		{"0C07", "German", "Austria"},
		{"0407", "German", "Germany"},
		{"1407", "German", "Liechtenstein"},
		{"1007", "German", "Luxembourg"},
		{"0807", "German", "Switzerland"},
		{"0408", "Greek", "Greece"},
		{"046F", "Greenlandic", "Greenland"},
		{"0447", "Gujarati", "India"},
		{"0468", "Hausa (Latin)", "Nigeria"},
		{"040D", "Hebrew", "Israel"},
		{"0439", "Hindi", "India"},
		{"040E", "Hungarian", "Hungary"},
		{"040F", "Icelandic", "Iceland"},
		{"0470", "Igbo", "Nigeria"},
		{"0421", "Indonesian", "Indonesia"},
		{"045D", "Inuktitut", "Canada"},
		{"085D", "Inuktitut (Latin)", "Canada"},
		{"083C", "Irish", "Ireland"},
		{"0434", "isiXhosa", "South Africa"},
		{"0435", "isiZulu", "South Africa"},
		{"0410", "Italian", "Italy"},
		{"0810", "Italian", "Switzerland"},
		{"0411", "Japanese", "Japan"},
		{"044B", "Kannada", "India"},
		{"043F", "Kazakh", "Kazakhstan"},
		{"0453", "Khmer", "Cambodia"},
		{"0486", "K'iche", "Guatemala"},
		{"0487", "Kinyarwanda", "Rwanda"},
		{"0441", "Kiswahili", "Kenya"},
		{"0457", "Konkani", "India"},
		{"0412", "Korean", "Korea"},
		{"0440", "Kyrgyz", "Kyrgyzstan"},
		{"0454", "Lao", "Lao P.D.R."},
		{"0426", "Latvian", "Latvia"},
		{"0427", "Lithuanian", "Lithuania"},
		{"082E", "Lower Sorbian", "Germany"},
		{"046E", "Luxembourgish", "Luxembourg"},
		{"042F", "Macedonian (FYROM)", "Former Yugoslav Republic of Macedonia"},
		{"083E", "Malay", "Brunei Darussalam"},
		{"043E", "Malay", "Malaysia"},
		{"044C", "Malayalam", "India"},
		{"043A", "Maltese", "Malta"},
		{"0481", "Maori", "New Zealand"},
		{"047A", "Mapudungun", "Chile"},
		{"044E", "Marathi", "India"},
		{"047C", "Mohawk", "Mohawk"},
		{"0450", "Mongolian (Cyrillic)", "Mongolia"},
		{"0850", "Mongolian (Traditional)", "People's Republic of China"},
		{"0461", "Nepali", "Nepal"},
		{"0414", "Norwegian (Bokmal)", "Norway"},
		{"0814", "Norwegian (Nynorsk)", "Norway"},
		{"0482", "Occitan", "France"},
		{"0448", "Odia (formerly Oriya)", "India"},
		{"0463", "Pashto", "Afghanistan"},
		{"0415", "Polish", "Poland"},
		{"0416", "Portuguese", "Brazil"},
		{"0816", "Portuguese", "Portugal"},
		{"0446", "Punjabi", "India"},
		{"046B", "Quechua", "Bolivia"},
		{"086B", "Quechua", "Ecuador"},
		{"0C6B", "Quechua", "Peru"},
		{"0418", "Romanian", "Romania"},
		{"0417", "Romansh", "Switzerland"},
		{"0419", "Russian", "Russia"},
		{"243B", "Sami (Inari)", "Finland"},
		{"103B", "Sami (Lule)", "Norway"},
		{"143B", "Sami (Lule)", "Sweden"},
		{"0C3B", "Sami (Northern)", "Finland"},
		{"043B", "Sami (Northern)", "Norway"},
		{"083B", "Sami (Northern)", "Sweden"},
		{"203B", "Sami (Skolt)", "Finland"},
		{"183B", "Sami (Southern)", "Norway"},
		{"1C3B", "Sami (Southern)", "Sweden"},
		{"044F", "Sanskrit", "India"},
		{"1C1A", "Serbian (Cyrillic)", "Bosnia and Herzegovina"},
		{"0C1A", "Serbian (Cyrillic)", "Serbia"},
		{"181A", "Serbian (Latin)", "Bosnia and Herzegovina"},
		{"081A", "Serbian (Latin)", "Serbia"},
		{"046C", "Sesotho sa Leboa", "South Africa"},
		{"0432", "Setswana", "South Africa"},
		{"045B", "Sinhala", "Sri Lanka"},
		{"041B", "Slovak", "Slovakia"},
		{"0424", "Slovenian", "Slovenia"},
		{"2C0A", "Spanish", "Argentina"},
		{"400A", "Spanish", "Bolivia"},
		{"340A", "Spanish", "Chile"},
		{"240A", "Spanish", "Colombia"},
		{"140A", "Spanish", "Costa Rica"},
		{"1C0A", "Spanish", "Dominican Republic"},
		{"300A", "Spanish", "Ecuador"},
		{"440A", "Spanish", "El Salvador"},
		{"100A", "Spanish", "Guatemala"},
		{"480A", "Spanish", "Honduras"},
		{"080A", "Spanish", "Mexico"},
		{"4C0A", "Spanish", "Nicaragua"},
		{"180A", "Spanish", "Panama"},
		{"3C0A", "Spanish", "Paraguay"},
		{"280A", "Spanish", "Peru"},
		{"500A", "Spanish", "Puerto Rico"},
		{"0C0A", "Spanish (Modern Sort)", "Spain"},
		{"040A", "Spanish (Traditional Sort)", "Spain"},
		{"540A", "Spanish", "United States"},
		{"380A", "Spanish", "Uruguay"},
		{"200A", "Spanish", "Venezuela"},
		{"081D", "Sweden", "Finland"},
		{"041D", "Swedish", "Sweden"},
		{"045A", "Syriac", "Syria"},
		{"0428", "Tajik (Cyrillic)", "Tajikistan"},
		{"085F", "Tamazight (Latin)", "Algeria"},
		{"0449", "Tamil", "India"},
		{"0444", "Tatar", "Russia"},
		{"044A", "Telugu", "India"},
		{"041E", "Thai", "Thailand"},
		{"0451", "Tibetan", "PRC"},
		{"041F", "Turkish", "Turkey"},
		{"0442", "Turkmen", "Turkmenistan"},
		{"0480", "Uighur", "PRC"},
		{"0422", "Ukrainian", "Ukraine"},
		{"042E", "Upper Sorbian", "Germany"},
		{"0420", "Urdu", "Islamic Republic of Pakistan"},
		{"0843", "Uzbek (Cyrillic)", "Uzbekistan"},
		{"0443", "Uzbek (Latin)", "Uzbekistan"},
		{"042A", "Vietnamese", "Vietnam"},
		{"0452", "Welsh", "United Kingdom"},
		{"0488", "Wolof", "Senegal"},
		{"0485", "Yakut", "Russia"},
		{"0478", "Yi", "PRC"},
		{"046A", "Yoruba", "Nigeria"}};
	
	/**
	 * Decimal IDs with two columns. The keys jump from 94 straight to 128, so get(95) through
	 * get(127) return null even though lower and higher IDs exist.
	 */
	private static String[][] macLanguageNames =
		{{"0", "English"},
		{"1", "French"},
		{"2", "German"},
		{"3", "Italian"},
		{"4", "Dutch"},
		{"5", "Swedish"},
		{"6", "Spanish"},
		{"7", "Danish"},
		{"8", "Portuguese"},
		{"9", "Norwegian"},
		{"10", "Hebrew"},
		{"11", "Japanese"},
		{"12", "Arabic"},
		{"13", "Finnish"},
		{"14", "Greek"},
		{"15", "Icelandic"},
		{"16", "Maltese"},
		{"17", "Turkish"},
		{"18", "Croatian"},
		{"19", "Chinese (Traditional)"},
		{"20", "Urdu"},
		{"21", "Hindi"},
		{"22", "Thai"},
		{"23", "Korean"},
		{"24", "Lithuanian"},
		{"25", "Polish"},
		{"26", "Hungarian"},
		{"27", "Estonian"},
		{"28", "Latvian"},
		{"29", "Sami"},
		{"30", "Faroese"},
		{"31", "Farsi/Persian"},
		{"32", "Russian"},
		{"33", "Chinese (Simplified)"},
		{"34", "Flemish"},
		{"35", "Irish Gaelic"},
		{"36", "Albanian"},
		{"37", "Romanian"},
		{"38", "Czech"},
		{"39", "Slovak"},
		{"40", "Slovenian"},
		{"41", "Yiddish"},
		{"42", "Serbian"},
		{"43", "Macedonian"},
		{"44", "Bulgarian"},
		{"45", "Ukrainian"},
		{"46", "Byelorussian"},
		{"47", "Uzbek"},
		{"48", "Kazakh"},
		{"49", "Azerbaijani (Cyrillic script)"},
		{"50", "Azerbaijani (Arabic script)"},
		{"51", "Armenian"},
		{"52", "Georgian"},
		{"53", "Moldavian"},
		{"54", "Kirghiz"},
		{"55", "Tajiki"},
		{"56", "Turkmen"},
		{"57", "Mongolian (Mongolian script)"},
		{"58", "Mongolian (Cyrillic script)"},
		{"59", "Pashto"},
		{"60", "Kurdish"},
		{"61", "Kashmiri"},
		{"62", "Sindhi"},
		{"63", "Tibetan"},
		{"64", "Nepali"},
		{"65", "Sanskrit"},
		{"66", "Marathi"},
		{"67", "Bengali"},
		{"68", "Assamese"},
		{"69", "Gujarati"},
		{"70", "Punjabi"},
		{"71", "Oriya"},
		{"72", "Malayalam"},
		{"73", "Kannada"},
		{"74", "Tamil"},
		{"75", "Telugu"},
		{"76", "Sinhalese"},
		{"77", "Burmese"},
		{"78", "Khmer"},
		{"79", "Lao"},
		{"80", "Vietnamese"},
		{"81", "Indonesian"},
		{"82", "Tagalong"},
		{"83", "Malay (Roman script)"},
		{"84", "Malay (Arabic script)"},
		{"85", "Amharic"},
		{"86", "Tigrinya"},
		{"87", "Galla"},
		{"88", "Somali"},
		{"89", "Swahili"},
		{"90", "Kinyarwanda/Ruanda"},
		{"91", "Rundi"},
		{"92", "Nyanja/Chewa"},
		{"93", "Malagasy"},
		{"94", "Esperanto"},
		{"128", "Welsh"},
		{"129", "Basque"},
		{"130", "Catalan"},
		{"131", "Latin"},
		{"132", "Quenchua"},
		{"133", "Guarani"},
		{"134", "Aymara"},
		{"135", "Tatar"},
		{"136", "Uighur"},
		{"137", "Dzongkha"},
		{"138", "Javanese (Roman script)"},
		{"139", "Sundanese (Roman script)"},
		{"140", "Galician"},
		{"141", "Afrikaans"},
		{"142", "Breton"},
		{"143", "Inuktitut"},
		{"144", "Scottish Gaelic"},
		{"145", "Manx Gaelic"},
		{"146", "Irish Gaelic (with dot above)"},
		{"147", "Tongan"},
		{"148", "Greek (polytonic)"},
		{"149", "Greenlandic"},
		{"150", "Azerbaijani (Roman script)"}};

	/**
	 * The nine maps below are final and assigned only in the constructor. Each maps the parsed ID
	 * to the full row array taken from the matching static table.
	 */
	private final Map<Integer, String[]> fontFormatsById;
	private final Map<Integer, String[]> nameIdsById;
	private final Map<Integer, String[]> platformsById;
	private final Map<Integer, String[]> unicodeEncodingsById;
	private final Map<Integer, String[]> macScriptsById;
	private final Map<Integer, String[]> isoEncodingsById;
	private final Map<Integer, String[]> windowsEncodingsById;
	private final Map<Integer, String[]> windowsLanguagesById;
	private final Map<Integer, String[]> macLanguagesById;

	/**
	 * Map creation must come before populate(). The fields are still null until assigned, and
	 * populate would throw NullPointerException on the first put.
	 */
	public OpenTypeTables()
	{
		// Each map is a TreeMap wrapped by Collections.synchronizedSortedMap. Single get and put
		// calls are synchronized, and iteration follows ascending integer key order. Per the
		// Collections contract, walking keySet, values or entrySet needs a synchronized block on
		// the map itself.
		fontFormatsById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());
		nameIdsById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());
		platformsById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());
		unicodeEncodingsById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());
		macScriptsById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());
		isoEncodingsById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());
		windowsEncodingsById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());
		windowsLanguagesById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());
		macLanguagesById = Collections.synchronizedSortedMap(new TreeMap<Integer, String[]>());

		// Called once per instance. After it returns, every map holds one entry per distinct ID in
		// its source array.
		populate();
	}

	/**
	 * Runs the same parse-and-put loop over each of the nine static arrays. It reads column 0,
	 * turns it into an Integer, and stores the untouched row under that key. Map.put replaces any
	 * earlier value, so if an array repeated an ID, the later row would win and the map would hold
	 * fewer entries than the array has rows. A first column that is not a valid number makes
	 * Integer.parseInt throw NumberFormatException, which escapes the constructor.
	 */
	private void populate()
	{
		for(int i = 0; i < fontFormatNames.length; i++)
		{
			// Integer.parseInt uses radix 10 here, so "4" gives 4. Auto-boxing turns the int into
			// the Integer key.
			Integer id = Integer.parseInt(fontFormatNames[i][0]);
			// The row array itself is stored, not a copy. Its position in the source array plays
			// no part in the key.
			fontFormatsById.put(id, fontFormatNames[i]);
		}

		for(int i = 0; i < nameIdNames.length; i++)
		{
			Integer id = Integer.parseInt(nameIdNames[i][0]);
			nameIdsById.put(id, nameIdNames[i]);
		}

		for(int i = 0; i < platformNames.length; i++)
		{
			Integer id = Integer.parseInt(platformNames[i][0]);
			platformsById.put(id, platformNames[i]);
		}

		// Same decimal parsing. The stored three-column rows keep the encoding name available to
		// callers as column 2.
		for(int i = 0; i < unicodeEncodingNames.length; i++)
		{
			Integer id = Integer.parseInt(unicodeEncodingNames[i][0]);
			unicodeEncodingsById.put(id, unicodeEncodingNames[i]);
		}

		// Mac script rows run from 0 to 32, so this loop makes 33 puts. Rows with a null third
		// column are stored as-is, since TreeMap accepts null inside the array value.
		for(int i = 0; i < macScriptNames.length; i++)
		{
			Integer id = Integer.parseInt(macScriptNames[i][0]);
			macScriptsById.put(id, macScriptNames[i]);
		}

		for(int i = 0; i < isoEncodingNames.length; i++)
		{
			Integer id = Integer.parseInt(isoEncodingNames[i][0]);
			isoEncodingsById.put(id, isoEncodingNames[i]);
		}

		// Windows encoding rows are stored with their null third columns unchanged. A lookup for
		// ID 3 or 7 to 9 succeeds but returns a row whose column 2 is null.
		for(int i = 0; i < windowsEncodingNames.length; i++)
		{
			Integer id = Integer.parseInt(windowsEncodingNames[i][0]);
			windowsEncodingsById.put(id, windowsEncodingNames[i]);
		}

		for(int i = 0; i < windowsLanguageNames.length; i++)
		{
			// Radix 16 is required because this table's IDs are written in hexadecimal. Parsing
			// "0C01" in decimal would throw, since 'C' is not a decimal digit. Parsing "0409" in
			// decimal would wrongly give 409 instead of 1033.
			Integer id = Integer.parseInt(windowsLanguageNames[i][0], 16);
			windowsLanguagesById.put(id, windowsLanguageNames[i]);
		}

		// Decimal parse again. The gap between 94 and 128 in the array carries straight into the
		// map's keys.
		for(int i = 0; i < macLanguageNames.length; i++)
		{
			Integer id = Integer.parseInt(macLanguageNames[i][0]);
			macLanguagesById.put(id, macLanguageNames[i]);
		}
	}

	/**
	 * The returned map is this instance's live synchronized map, not a view or a copy. Each value
	 * is the row array shared with the static table, so a change to a returned row is seen by
	 * every instance. All the getters below follow the same pattern.
	 */
	public final Map<Integer, String[]> getFontFormats()
	{
		return fontFormatsById;
	}

	/**
	 * Look up a name-record ID with get(id). A null result means the ID has no row, not that the
	 * row is empty.
	 */
	public final Map<Integer, String[]> getNameIds()
	{
		return nameIdsById;
	}

	/**
	 * Platform IDs 0 to 4 map to their label rows. The caller picks the matching encoding getter
	 * from the platform found here.
	 */
	public final Map<Integer, String[]> getPlatforms()
	{
		return platformsById;
	}

	/**
	 * Rows here carry three columns. Column 2 holds the name string listed for that Unicode
	 * encoding ID.
	 */
	public final Map<Integer, String[]> getUnicodeEncodings()
	{
		return unicodeEncodingsById;
	}

	/**
	 * Rows for IDs 0 to 32. Column 2 is null for scripts that have no listed charset.
	 */
	public final Map<Integer, String[]> getMacScripts()
	{
		return macScriptsById;
	}

	/**
	 * Three rows keyed 0 to 2, with the charset-style name in column 2.
	 */
	public final Map<Integer, String[]> getIsoEncodings()
	{
		return isoEncodingsById;
	}

	/**
	 * Column 2 may be null for some IDs, so check it before using it as a charset.
	 */
	public final Map<Integer, String[]> getWindowsEncodings()
	{
		return windowsEncodingsById;
	}

	/**
	 * Keys are the hex-parsed values, so a caller must look up with the numeric language ID (for
	 * example 1033) and not with its hex text.
	 */
	public final Map<Integer, String[]> getWindowsLanguages()
	{
		return windowsLanguagesById;
	}

	/**
	 * Keys are decimal IDs 0 to 94 and 128 to 150. Any ID outside those ranges gives null.
	 */
	public final Map<Integer, String[]> getMacLanguages()
	{
		return macLanguagesById;
	}
}
