/*
 * Converts between numeric and alphabetic ISO 4217 currency codes, and maps a few two-letter
 * country strings to and from a currency number. All four methods are static switch lookups with
 * no shared state, so they need no instance and can be called in any order. Unknown input is
 * handled differently in each: getSymbol returns the empty string, getCurrencyCode and
 * toCurrencyCode return 840 (the number this class gives for "USD"), and toCountryString returns
 * "US".
 */
package com.elvavo.utils;

/**
 * Holds only static methods and no fields, so every lookup depends solely on its argument.
 */
public class ISO4217Currency {
    /**
     * Returns the three-letter alphabetic code rather than a sign such as a dollar mark:
     * getSymbol(978) gives "EUR". A number with no case, such as 0 or a negative value, gives the
     * empty string rather than null.
     */
    public static String getSymbol(int currencyCode) {
        // Case order follows no numeric sequence and does not affect the result. Java rejects
        // duplicate case labels at compile time, so each number can map to only one string.
        switch (currencyCode) {
            case 971: return "AFN";
            // Numbers below 100 are written without the leading zeros of the three-digit standard
            // form, because a Java int literal starting with 0 is octal. 012 would mean 10, and
            // 008 would not compile, so 8 is the value for "ALL" and 12 for "DZD".
            case 8:   return "ALL";
            case 12:  return "DZD";
            case 32:  return "ARS";
            case 51:  return "AMD";
            case 533: return "AWG";
            case 36:  return "AUD";
            case 944: return "AZN";
            case 44:  return "BSD";
            case 48:  return "BHD";
            case 50:  return "BDT";
            case 52:  return "BBD";
            case 974: return "BYR";
            case 84:  return "BZD";
            case 60:  return "BMD";
            case 64:  return "BTN";
            case 68:  return "BOB";
            case 984: return "BOV";
            case 977: return "BAM";
            case 72:  return "BWP";
            case 986: return "BRL";
            case 96:  return "BND";
            case 975: return "BGN";
            case 108: return "BIF";
            case 116: return "KHR";
            case 124: return "CAD";
            case 132: return "CVE";
            case 136: return "KYD";
            case 144: return "LKR";
            case 152: return "CLP";
            case 990: return "CLF";
            case 156: return "CNY";
            case 170: return "COP";
            case 970: return "COU";
            case 174: return "KMF";
            case 976: return "CDF";
            case 188: return "CRC";
            case 191: return "HRK";
            case 931: return "CUC";
            case 192: return "CUP";
            case 203: return "CZK";
            case 208: return "DKK";
            case 262: return "DJF";
            case 214: return "DOP";
            case 818: return "EGP";
            case 232: return "ERN";
            case 230: return "ETB";
            case 238: return "FKP";
            case 242: return "FJD";
            case 292: return "GIP";
            case 270: return "GMD";
            case 981: return "GEL";
            case 936: return "GHS";
            case 320: return "GTQ";
            case 324: return "GNF";
            case 328: return "GYD";
            case 332: return "HTG";
            case 340: return "HNL";
            case 344: return "HKD";
            case 348: return "HUF";
            case 352: return "ISK";
            case 356: return "INR";
            case 360: return "IDR";
            case 364: return "IRR";
            case 368: return "IQD";
            case 376: return "ILS";
            case 388: return "JMD";
            case 392: return "JPY";
            case 398: return "KZT";
            case 400: return "JOD";
            case 404: return "KES";
            case 417: return "KGS";
            case 408: return "KPW";
            case 410: return "KRW";
            case 414: return "KWD";
            case 418: return "LAK";
            case 422: return "LBP";
            case 426: return "LSL";
            case 430: return "LRD";
            case 434: return "LYD";
            case 446: return "MOP";
            case 807: return "MKD";
            case 969: return "MGA";
            case 454: return "MWK";
            case 458: return "MYR";
            case 462: return "MVR";
            case 478: return "MRO";
            case 480: return "MUR";
            case 484: return "MXN";
            case 979: return "MXV";
            case 498: return "MDL";
            case 496: return "MNT";
            case 504: return "MAD";
            case 943: return "MZN";
            case 104: return "MMK";
            case 516: return "NAD";
            case 524: return "NPR";
            case 532: return "ANG";
            case 548: return "VUV";
            case 554: return "NZD";
            case 558: return "NIO";
            case 566: return "NGN";
            case 578: return "NOK";
            case 512: return "OMR";
            case 586: return "PKR";
            case 590: return "PAB";
            case 598: return "PGK";
            case 600: return "PYG";
            case 604: return "PEN";
            case 608: return "PHP";
            case 985: return "PLN";
            case 634: return "QAR";
            case 946: return "RON";
            case 643: return "RUB"; 
            case 646: return "RWF";
            case 654: return "SHP";
            case 882: return "WST";
            case 678: return "STD";
            case 682: return "SAR";
            case 941: return "RSD";
            case 690: return "SCR";
            case 694: return "SLL";
            case 702: return "SGD";
            case 934: return "TMT";
            case 901: return "TWD";
            case 949: return "TRY";
            case 950: return "XAF";
            case 955: return "XBA";
            case 956: return "XBB";
            case 957: return "XBC";
            case 958: return "XBD";
            case 963: return "XTS";
            case 951: return "XCD";
            case 960: return "XDR";
            case 952: return "XOF";
            case 964: return "XPD";
            case 953: return "XPF";
            case 965: return "XUA";
            case 999: return "XXX";
            case 886: return "YER";
            case 710: return "ZAR";
            case 800: return "UGX";
            case 980: return "UAH";
            case 784: return "AED";
            case 826: return "GBP";
            case 834: return "TZS";
            case 840: return "USD";
            case 997: return "USN";
            case 940: return "UYI";
            case 858: return "UYU";
            case 860: return "UZS";
            case 937: return "VEF";
            case 704: return "VND";
            case 967: return "ZMW";
            case 973: return "AOA";
            case 933: return "BYN";
            case 968: return "SRD";
            case 994: return "XSU";
            case 959: return "XAU";
            case 961: return "XAG";
            case 962: return "XPT";
            case 972: return "TJS";
            case 756: return "CHF";
            case 748: return "SZL";
            case 760: return "SYP";
            case 90:  return "SBD";
            case 706: return "SOS";
            case 728: return "SSP";
            case 752: return "SEK";
            case 764: return "THB";
            case 776: return "TOP";
            case 780: return "TTD";
            case 788: return "TND";
            case 938: return "SDG";
            case 947: return "CHE";
            case 948: return "CHW";
            case 978: return "EUR";
            // Unmapped numbers yield the empty string rather than null, so callers that
            // concatenate or compare the result do not hit a NullPointerException.
            default: return "";
        }
    }

    /**
     * Matches the exact three-letter string, case-sensitively: "EUR" gives 978, while "eur" or
     * "EURO" falls to the default. A null argument throws NullPointerException, because a switch
     * on a String calls hashCode on its operand.
     */
    public static int getCurrencyCode(String currencyString) {

        // Cases are listed alphabetically. As in getSymbol, the order does not affect the result,
        // and the compiler rejects a repeated string label.
        switch (currencyString) {
            // For a number present in both tables, getCurrencyCode(getSymbol(n)) returns n, e.g.
            // 784 gives "AED" and "AED" gives 784. A number missing from getSymbol gives the empty
            // string, which maps back to 840.
            case "AED": return 784;
            case "AFN": return 971;
            // Returns 8 rather than 008 for the octal reason noted in getSymbol.
            case "ALL": return 8;
            case "AMD": return 51;
            case "ANG": return 532;
            case "AOA": return 973;
            case "ARS": return 32;
            case "AUD": return 36;
            case "AWG": return 533;
            case "AZN": return 944;
            case "BAM": return 977;
            case "BBD": return 52;
            case "BDT": return 50;
            case "BGN": return 975;
            case "BHD": return 48;
            case "BIF": return 108;
            case "BMD": return 60;
            case "BND": return 96;
            case "BOB": return 68;
            case "BOV": return 984;
            case "BRL": return 986;
            case "BSD": return 44;
            case "BTN": return 64;
            case "BWP": return 72;
            case "BYN": return 933;
            case "BYR": return 974;
            case "BZD": return 84;
            case "CAD": return 124;
            case "CDF": return 976;
            case "CHE": return 947;
            case "CHF": return 756;
            case "CHW": return 948;
            case "CLF": return 990;
            case "CLP": return 152;
            case "CNY": return 156;
            case "COP": return 170;
            case "COU": return 970;
            case "CRC": return 188;
            case "CUC": return 931;
            case "CUP": return 192;
            case "CVE": return 132;
            case "CZK": return 203;
            case "DJF": return 262;
            case "DKK": return 208;
            case "DOP": return 214;
            case "DZD": return 12;
            case "EGP": return 818;
            case "ERN": return 232;
            case "ETB": return 230;
            case "EUR": return 978;
            case "FJD": return 242;
            case "FKP": return 238;
            case "GBP": return 826;
            case "GEL": return 981;
            case "GHS": return 936;
            case "GIP": return 292;
            case "GMD": return 270;
            case "GNF": return 324;
            case "GTQ": return 320;
            case "GYD": return 328;
            case "HKD": return 344;
            case "HNL": return 340;
            case "HRK": return 191;
            case "HTG": return 332;
            case "HUF": return 348;
            case "IDR": return 360;
            case "ILS": return 376;
            case "INR": return 356;
            case "IQD": return 368;
            case "IRR": return 364;
            case "ISK": return 352;
            case "JMD": return 388;
            case "JOD": return 400;
            case "JPY": return 392;
            case "KES": return 404;
            case "KGS": return 417;
            case "KHR": return 116;
            case "KMF": return 174;
            case "KPW": return 408;
            case "KRW": return 410;
            case "KWD": return 414;
            case "KYD": return 136;
            case "KZT": return 398;
            case "LAK": return 418;
            case "LBP": return 422;
            case "LKR": return 144;
            case "LRD": return 430;
            case "LSL": return 426;
            case "LYD": return 434;
            case "MAD": return 504;
            case "MDL": return 498;
            case "MGA": return 969;
            case "MKD": return 807;
            case "MMK": return 104;
            case "MNT": return 496;
            case "MOP": return 446;
            case "MRO": return 478;
            case "MUR": return 480;
            case "MVR": return 462;
            case "MWK": return 454;
            case "MXN": return 484;
            case "MXV": return 979;
            case "MYR": return 458;
            case "MZN": return 943;
            case "NAD": return 516;
            case "NGN": return 566;
            case "NIO": return 558;
            case "NOK": return 578;
            case "NPR": return 524;
            case "NZD": return 554;
            case "OMR": return 512;
            case "PAB": return 590;
            case "PEN": return 604;
            case "PGK": return 598;
            case "PHP": return 608;
            case "PKR": return 586;
            case "PLN": return 985;
            case "PYG": return 600;
            case "QAR": return 634;
            case "RON": return 946;
            case "RSD": return 941;
            case "RUB": return 643;
            case "RWF": return 646;
            case "SAR": return 682;
            case "SBD": return 90;
            case "SCR": return 690;
            case "SDG": return 938;
            case "SEK": return 752;
            case "SGD": return 702;
            case "SHP": return 654;
            case "SLL": return 694;
            case "SOS": return 706;
            case "SRD": return 968;
            case "SSP": return 728;
            case "STD": return 678;
            case "SYP": return 760;
            case "SZL": return 748;
            case "THB": return 764;
            case "TJS": return 972;
            case "TMT": return 934;
            case "TND": return 788;
            case "TOP": return 776;
            case "TRY": return 949;
            case "TTD": return 780;
            case "TWD": return 901;
            case "TZS": return 834;
            case "UAH": return 980;
            case "UGX": return 800;
            case "USD": return 840;
            case "USN": return 997;
            case "UYI": return 940;
            case "UYU": return 858;
            case "UZS": return 860;
            case "VEF": return 937;
            case "VND": return 704;
            case "VUV": return 548;
            case "WST": return 882;
            case "XAF": return 950;
            case "XAG": return 961;
            case "XAU": return 959;
            case "XBA": return 955;
            case "XBB": return 956;
            case "XBC": return 957;
            case "XBD": return 958;
            case "XCD": return 951;
            case "XDR": return 960;
            case "XOF": return 952;
            case "XPD": return 964;
            case "XPF": return 953;
            case "XPT": return 962;
            case "XSU": return 994;
            case "XTS": return 963;
            case "XUA": return 965;
            case "XXX": return 999;
            case "YER": return 886;
            case "ZAR": return 710;
            case "ZMW": return 967;
            // Unknown strings, including the empty string, return 840, the same value that "USD"
            // returns. A result of 840 therefore does not show whether the input was recognised.
            default: return 840;
        }
    }

    /**
     * Maps a two-letter country string to a currency number for only six countries; any other
     * string, like "DE" or lowercase "us", gets 840. A null argument throws NullPointerException,
     * as in getCurrencyCode.
     */
    public static int toCurrencyCode(String countryString) {
        // Matching is exact, so surrounding spaces miss every case: " CA" returns 840 rather than
        // 124.
        switch (countryString) {
            case "CA":
                return 124;

            // The default label shares this branch with "US". Java allows default anywhere in a
            // switch, and the cases below it still match their own labels, so "GB" returns 826.
            case "US":
            default:
                return 840;

            case "GB":
                return 826;

            // "IT" returns 978, the number getSymbol maps to "EUR"; it is the only euro-area
            // country with a case here.
            case "IT":
                return 978;

            case "HK":
                return 344;

            case "CN":
                return 156;
        }
    }

    /**
     * Reverse lookup for five of the six numbers that toCurrencyCode produces. 978 has no case, so
     * toCountryString(toCurrencyCode("IT")) gives "US". The other five map back, e.g. 826 to "GB"
     * and "GB" to 826.
     */
    public static String toCountryString(int currencyCode) {
        switch (currencyCode) {
            case 124:
                return "CA";

            case 840:
                return "US";

            case 826:
                return "GB";

            case 344:
                return "HK";

            case 156:
                return "CN";

            // Any number without a case, including 978, 392 and 0, returns "US", never null.
            default:
                return "US";
        }
    }
}
