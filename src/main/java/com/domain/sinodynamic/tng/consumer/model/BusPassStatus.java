/*
 * Holds a bus pass's state: status and type as text plus remaining, original and default deposit
 * amounts, with setters that return this. Getters and setters use camel-case names while the
 * fields keep snake_case names.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class BusPassStatus {
    /**
     * Deposits are Long objects, so null means no value was set, and unboxing one without a check
     * throws NullPointerException.
     */
    private Long remaining_deposit;
    private String status;
    private String type;
    private Long original_deposit;
    private Long default_deposit;

    
    public Long getRemainingDeposit() {
        return remaining_deposit;
    }
    
    public BusPassStatus setRemainingDeposit(Long remaining_deposit) {
        this.remaining_deposit = remaining_deposit;
        return this;
    }
    public String getStatus() {
        return status;
    }
    public BusPassStatus setStatus(String status) {
        this.status = status;
        return this;
    }
    
    public String getType() {
        return type;
    }
    public BusPassStatus setType(String type) {
        this.type = type;
        return this;
    }
    
    public Long getOriginalDeposit() {
        return original_deposit;
    }
    
    public BusPassStatus setOriginalDeposit(Long original_deposit) {
        this.original_deposit = original_deposit;
        return this;
    }
    
    
    public Long getDefaultDeposit() {
        return default_deposit;
    }
    
    public BusPassStatus setDefaultDeposit(Long default_deposit) {
        this.default_deposit = default_deposit;
        return this;
    }

    @Override
    public String toString() {
        // Prints the snake_case field names rather than the accessor names.
        return "BusPassStatus{" +
                "remaining_deposit=" + remaining_deposit +
                ", status='" + status + '\'' +
                ", type='" + type + '\'' +
                ", original_deposit=" + original_deposit +
                ", default_deposit=" + default_deposit +
                '}';
    }
}
