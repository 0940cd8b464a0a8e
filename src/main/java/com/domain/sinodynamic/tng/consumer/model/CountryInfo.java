/*
 * Immutable country entry holding a name, a two-letter code and a dial prefix, all fixed by the
 * constructor.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class CountryInfo {

    private String countryName;
    private String twoLettersName;
    private String dialPrefix;



    /**
     * No argument is checked; nulls are stored as given.
     */
    public CountryInfo(String countryName, String twoLettersName, String dialPrefix) {
        this.countryName = countryName;
        this.twoLettersName = twoLettersName;
        this.dialPrefix = dialPrefix;
    }
    
    public String getCountryName() {
        return countryName;
    }
    
    
    public String getTwoLettersName() {
        return twoLettersName;
    }
    
    
    public String getDialPrefix() {
        return dialPrefix;
    }

    /**
     * @return pure digits
     */
    public String getStandarizedDialPrefix() {
        // Removes every non-digit, so "+852" gives "852"; throws NullPointerException when the
        // prefix was given as null.
        return dialPrefix.replaceAll("[^0-9]", "");
    }

    @Override
    public String toString() {
        return "CountryInfo{" +
                "countryName='" + countryName + '\'' +
                ", twoLettersName='" + twoLettersName + '\'' +
                ", dialPrefix='" + dialPrefix + '\'' +
                '}';
    }
}
