package by.telsara.minimarket;

import java.util.Currency;

/**
 * Fixed point money stored as a long scaled by centFactor() (hundredths), so
 * 12.50 is held as 1250. The twin of Amount with two decimal places. The
 * currency argument does not change the scale; callers pass null.
 */

public class Money {
	/**
	 * fixed point "centFactor"
	 */
	private static final int cents[] = { 1, 10, 100, 1000 };
	/**
	 * the value scaled by centFactor()
	 */
	private long amount;

	/**
	 * @return a double containing a floating point value
	 */
	public double getAmount() {
		// Divides the scaled value back by the factor, so a stored 1250 returns 12.5.
		return ((double) amount / (double) centFactor());
	}

	/**
	 * Construct the money from an already scaled value (hundredths).
	 */
	public Money(long amount, Currency currency) {
		this.amount = amount;
	}

	/**
	 * Construct the money from a decimal value, rounded to the nearest hundredth.
	 */
	public Money(double anAmount, Currency currency) {
		amount = Math.round((anAmount) * centFactor());
	}

	public Money(String anAmount, Currency currency) {
		// Double.valueOf throws NumberFormatException on text it cannot read.
		amount = Math.round((Double.valueOf(anAmount)) * centFactor());
	}

	public long getLong() {
		return amount;
	}

	/**
	 * Multiply the money with a number, through the double value and rounded
	 * again to hundredths.
	 */
	public Money multiply(double number) {
		return new Money(getAmount() * number, null);
	}

	private int centFactor() {
		return cents[2];
	}

}
