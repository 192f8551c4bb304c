package by.telsara.minimarket;

/**
 * The vendor's balance as the server sends it; every value is a String.
 */
public class Balance {
    private String status;
    private String account;
    private String balance;
    private String cost;
    private String discount;

    public String getStatus() {
        return status;
    }

    public String getAccount() {
        return account;
    }

    public String getBalance() {
        return balance;
    }

    public String getCost() {
        return cost;
    }

    public String getDiscount() {
        return discount;
    }
}
