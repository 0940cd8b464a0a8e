/*
 * Ticket data added on top of the SpecialOffer fields: organiser, price text and date text each in
 * three language variants, BigDecimal original and discount prices, district ids and the ticket's
 * locations.
 */
package com.domain.sinodynamic.tng.consumer.model;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Ticket extends SpecialOffer {
    public String organiserEN;
    public String organiserZhHK;
    public String organiserZhCN;
    public String pricesEN;
    public String pricesZhHK;
    public String pricesZhCN;
    public String dateAndTimeEN;
    public String dateAndTimeZhHK;
    public String dateAndTimeZhCN;
    public String userInApp;
    public BigDecimal originalPrice;
    public BigDecimal discountPrice;
    public boolean disableGroupCode;
    public ArrayList<Integer> districtIds;
    public ArrayList<SpecialOfferLocation> ticketLocations;
}
