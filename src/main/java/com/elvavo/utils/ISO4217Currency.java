package com.elvavo.utils;

/**
 * Maps ISO 4217 alphabetic currency codes, and a handful of ISO 3166 country codes, to ISO 4217
 * numeric codes.
 */
public class ISO4217Currency {

	/**
	 * @param currencyCode
	 *            - Alphabetic Code E.g. USD/HKD/EUR
	 * @return Numeric Code E.g. 840 (USD)
	 */
	public static int getNumericCode(String currencyCode) {
		// Matching is exact and case-sensitive, so "usd" falls to the default. A null code throws
		// NullPointerException, because a switch on a String dereferences it.
		switch (currencyCode) {
		case "AED":
			return 784;
		case "AFN":
			return 971;
		case "ALL":
			// Codes are returned as plain ints, so leading zeros are lost: "ALL" gives 8, not
			// "008". Format with "%03d" where a three-digit string is required.
			return 8;
		case "AMD":
			return 51;
		case "ANG":
			return 532;
		case "AOA":
			return 973;
		case "ARS":
			return 32;
		case "AUD":
			return 36;
		case "AWG":
			return 533;
		case "AZN":
			return 944;
		case "BAM":
			return 977;
		case "BBD":
			return 52;
		case "BDT":
			return 50;
		case "BGN":
			return 975;
		case "BHD":
			return 48;
		case "BIF":
			return 108;
		case "BMD":
			return 60;
		case "BND":
			return 96;
		case "BOB":
			return 68;
		case "BOV": // Bolivian Mvdol (funds code)
			return 984;
		case "BRL": // Brazilian real
			return 986;
		case "BSD": // Bahamian Dollar
			return 44;
		case "BTN": // Bhutanese ngultrum
			return 64;
		case "BWP": // Botswana pula
			return 72;
		// BYN and BYR both map, so either Belarusian code is accepted and each keeps its own
		// number.
		case "BYN": // New Belarusian Ruble
			return 933;
		case "BYR": // Belarusian ruble
			return 974;
		case "BZD": // belize dollar
			return 84;
		case "CAD": // Canadian Dollar
			return 124;
		case "CDF": // Congolese franc
			return 976;
		case "CHE": // WIR Bank (complementary currency)
			return 947;
		case "CHF": // Swiss franc
			return 756;
		case "CHW": // WIR Bank (complementary currency)
			return 948;
		case "CLF": // Unidades de fomento (funds code)
			return 990;
		case "CLP": // Chilean peso
			return 152;
		case "CNY": // Chinese yuan
			return 156;
		case "COP": // Colombian peso
			return 170;
		case "COU": // Unidad de Valor Real
			return 970;
		case "CRC": // Costa Rican colon
			return 188;
		case "CUC": // Cuban convertible peso
			return 931;
		case "CUP": // Cuban peso
			return 192;
		case "CVE": // Cape Verde escudo
			return 132;
		case "CZK": // Czech koruna
			return 203;
		case "DJF": // Djibouti franc
			return 262;
		case "DKK": // Danish krone
			return 208;
		case "DOP": // Dominican peso
			return 214;
		case "DZD": // Algerian Dinar
			return 12;
		case "EGP": // Egyptian pound
			return 818;
		case "ERN": // Eritrean nakfa
			return 232;
		case "ETB": // Ethiopian birr
			return 230;
		case "EUR": // Euro
			return 978;
		case "FJD": // Fiji Dollar
			return 242;
		case "FKP": // Falkland Islands pound
			return 238;
		case "GBP": // Pound sterling
			return 826;
		case "GEL": // Georgian lari
			return 981;
		case "GHS": // Ghanaian cedi
			return 936;
		case "GIP": // Gibraltar pound
			return 292;
		case "GMD": // Gambian dalasi
			return 270;
		case "GNF": // Guinean franc
			return 324;
		case "GTQ": // Guatemalan quetzal
			return 320;
		case "GYD": // Guyana dollar
			return 328;
		case "HKD": // Hong Kong dollar
			return 344;
		case "HNL": // Honduran Lempira
			return 340;
		case "HRK": // Croatian kuna
			return 191;
		case "HTG": // Haitian gourde
			return 332;
		case "HUF": // Hungarian forint
			return 348;
		case "IDR": // Indonesian rupiah
			return 360;
		case "ILS": // Israeli new sheqel
			return 376;
		case "INR": // Indian rupee
			return 356;
		case "IQD": // Iraqi dinar
			return 368;
		case "IRR": // Iranian rial
			return 364;
		case "ISK": // Icelandic krona
			return 352;
		case "JMD": // Jamaican dollar
			return 388;
		case "JOD": // Jordanian dinar
			return 400;
		case "JPY": // Japanese yen
			return 392;
		case "KES": // Kenyan shilling
			return 404;
		case "KGS": // Kyrgyzstani som
			return 417;
		case "KHR": // Cambodian Riel
			return 116;
		case "KMF": // Comorian franc
			return 174;
		case "KPW": // North Korean won
			return 408;
		case "KRW": // South Korean won
			return 410;
		case "KWD": // Kuwaiti dinar
			return 414;
		case "KYD": // Cayman Islands dollar
			return 136;
		case "KZT": // Kazakh tenge
			return 398;
		case "LAK": // Lao kip
			return 418;
		case "LBP": // Lebanese pound
			return 422;
		case "LKR": // Sri Lanka rupee
			return 144;
		case "LRD": // Liberian dollar
			return 430;
		case "LSL": // Lesotho loti
			return 426;
		case "LYD": // Libyan dinar
			return 434;
		case "MAD": // Moroccan dirham
			return 504;
		case "MDL": // Moldovan leu
			return 498;
		case "MGA": // Malagasy ariary
			return 969;
		case "MKD": // Macedonian denar
			return 807;
		case "MMK": // Myanma kyat
			return 104;
		case "MNT": // Mongolian tugrik
			return 496;
		case "MOP": // Macanese pataca
			return 446;
		case "MRO": // Mauritanian ouguiya
			return 478;
		case "MUR": // Mauritian rupee
			return 480;
		case "MVR": // Maldives rufiyaa
			return 462;
		case "MWK": // Malawian kwacha
			return 454;
		case "MXN": // Mexican peso
			return 484;
		case "MXV": // Mexican Unidad de Inversion (UDI) (funds code)
			return 979;
		case "MYR": // Malaysian ringgit
			return 458;
		case "MZN": // new mozambique Metical
			return 943;
		case "NAD": // Namibian dollar
			return 516;
		case "NGN": // Nigerian Naira
			return 566;
		case "NIO": // new Cordoba Oro
			return 558;
		case "NOK": // Norwegian krone
			return 578;
		case "NPR": // Nepalese rupee
			return 524;
		case "NZD": // New Zealand dollar
			return 554;
		case "OMR": // Omani rial
			return 512;
		case "PAB": // Balboa
			return 590;
		case "PEN": // Peruvian nuevo Sol
			return 604;
		case "PGK": // Papua New Guinean kina
			return 598;
		case "PHP": // Philippine peso
			return 608;
		case "PKR": // Pakistani rupee
			return 586;
		case "PLN": // Polish zloty
			return 985;
		case "PYG": // Paraguay guarani
			return 600;
		case "QAR": // Qatari rial
			return 634;
		case "RON": // Romanian new leu
			return 946;
		case "RSD": // Serbian dinar
			return 941;
		case "RUB": // Russian rouble
			return 643;
		case "RWF": // Rwandan franc
			return 646;
		case "SAR": // Saudi riyal
			return 682;
		case "SBD": // Solomon Islands dollar
			return 90;
		case "SCR": // Seychelles rupee
			return 690;
		case "SDG": // Sudanese pound
			return 938;
		case "SEK": // Swedish krona
			return 752;
		case "SGD": // Singapore dollar
			return 702;
		case "SHP": // Saint Helena pound
			return 654;
		case "SLL": // Sierra Leone Leone
			return 694;
		case "SOS": // Somali shilling
			return 706;
		case "SRD": // Surinamees dollar
			return 968;
		case "SSP": // South Sudanese pound
			return 728;
		case "STD": // Sao Tome and Principe dobra
			return 678;
		case "SYP": // Syrian pound
			return 760;
		case "SZL": // Lilangeni
			return 748;
		case "THB": // Thai baht
			return 764;
		case "TJS": // Tajikistan somoni
			return 972;
		case "TMT": // Turkmen manat
			return 934;
		case "TND": // Tunisian dinar
			return 788;
		case "TOP": // Tongan pa'anga
			return 776;
		case "TRY": // Turkish new lira
			return 949;
		case "TTD": // Trinidad and Tobago dollar
			return 780;
		case "TWD": // Taiwan dollar
			return 901;
		case "TZS": // Tanzanian shilling
			return 834;
		case "UAH": // Ukraine hryvnia
			return 980;
		case "UGX": // Ugandan shilling
			return 800;
		case "USD": // US dollar
			return 840;
		case "USN": // US dollar (next day) (funds code)
			return 997;
		case "UYI": // Uruguay Indexed Units
			return 940;
		case "UYU": // Peso Uruguayo
			return 858;
		case "UZS": // Uzbekistan sum
			return 860;
		case "VEF": // new Bolivar Fuerte
			return 937;
		case "VND": // Vietnamese dong
			return 704;
		case "VUV": // Vanuatu vatu
			return 548;
		case "WST": // Samoa tala
			return 882;
		case "XAF": // CFA franc BEAC
			return 950;
		case "XAG": // Silver (one troy ounce)
			return 961;
		case "XAU": // Gold (one troy ounce)
			return 959;
		case "XBA": // European Composite Unit (EURCO) (bond market unit)
			return 955;
		case "XBB": // European Monetary Unit (E.M.U.-6) (bond market unit)
			return 956;
		case "XBC": // European Unit of Account 9 (E.U.A.-9) (bond market unit)
			return 957;
		case "XBD": // European Unit of Account 17 (E.U.A.-17) (bond market unit)
			return 958;
		case "XCD": // East Caribbean dollar
			return 951;
		case "XDR": // Special Drawing Rights
			return 960;
		case "XOF": // CFA Franc BCEAO
			return 952;
		case "XPD": // Palladium (one troy ounce)
			return 964;
		case "XPF": // CFP franc
			return 953;
		case "XPT": // Platinum (one troy ounce)
			return 962;
		case "XSU": // Sucre
			return 994;
		case "XTS": // Code reserved for tests
			return 963;
		case "XUA": // African Development Bank (ADB) unit of account
			return 965;
		case "XXX": // No currency
			// "XXX" yields 999, which stays distinct from the 840 the default returns.
			return 999;
		case "YER": // Yemen rial
			return 886;
		case "ZAR": // South African rand
			return 710;
		case "ZMW": // Zambian Kwacha
			return 967;
		default:
			// Any unlisted or misspelled code returns 840, the same value as "USD". Callers cannot
			// tell an unknown code from US dollars by the result alone.
			return 840;
		}
	}

	/**
	 * @param countryCode
	 *            Country ISO 3166 Alpha–2 country code
	 * @return Numeric Code E.g. 840 (USD)
	 */
	public static int getNumericCodeForCountry(String countryCode) {
		// Only six countries are covered. As with getNumericCode, null throws and lowercase codes
		// fall to the default.
		switch (countryCode) {
		case "CA": // Canada
			return 124;
		case "CN": // China
			return 156;
		case "HK": // Hong Kong
			return 344;
		case "GB": // United Kingdom
			return 826;
		case "US": // US
			return 840;
		case "IT": // Italy
			// Italy maps to the euro's code 978, not to a national currency, because the switch is
			// keyed by country but returns a currency.
			return 978;
		default:
			// Every other country, including the other euro countries, returns the US dollar code
			// 840.
			return 840;
		}
	}
}
