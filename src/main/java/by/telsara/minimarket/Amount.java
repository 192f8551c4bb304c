/*
 * Stores a quantity as a long holding the value times a fixed factor of 1000 (cents[3]), so 2.5 is
 * held as 2500. Constructors scale doubles or strings by that factor and round, and getAmount
 * divides it back out. Addition, subtraction, comparison and both allocate methods work only on
 * the scaled long, while multiply goes through a double and rounds again.
 */
package by.telsara.minimarket;

/**
 * Fixed point quantity stored as a long scaled by centFactor(), so that
 * addition, subtraction and allocation do not introduce floating point
 * errors.
 */

public class Amount {
	/**
	 * fixed point "centFactor"
	 */
	private static final int cents[] = { 1, 10, 100, 1000 };
	/**
	 * the value scaled by centFactor()
	 */
	private long amount;

	/**
	 * This method return the amount of an object without regard to units when
	 * there are no operations to perform involving units.
	 * 
	 * @return a double containing a floating point value
	 */
	public double getAmount() {
		// Divides the scaled value back by the factor, so a stored 2500 returns 2.5.
		return ((double) amount / (double) centFactor());
	}

	/**
	 * Construct the amount from an already scaled value.
	 * 
	 * @param amount
	 *            the scaled amount
	 */

	public Amount(long amount) {
		// No scaling is applied: new Amount(2500L) already means 2.5.
		this.amount = amount;
	}

	/**
	 * Construct the amount by reading in a double.
	 * 
	 * @param anAmount
	 *            the amount
	 */

	public Amount(double anAmount) {
		// Rounds to the nearest thousandth, so 1.23456 becomes 1235, read back as 1.235.
		amount = Math.round((anAmount) * centFactor());
	}
	public Amount(String anAmount) {
		
		// Parses with Double.valueOf, which throws NumberFormatException on text it cannot read,
		// then rounds exactly like the double constructor.
		amount = Math.round((Double.valueOf(anAmount)) * centFactor());
	}
	private Amount() {
	}

	/**
	 * Returns an Amount, built by the double constructor with the same scaling.
	 */
	public static Amount fromDouble(double anAmount) {
		return new Amount(anAmount);
	}

	public long getLong() {
		return amount;
	}

	/**
	 * The equals method distinguishes between objects of the same class.
	 * 
	 * @param anOther
	 *            another Amount to compare
	 */

	public boolean equals(Object anOther) {
		if (this == anOther)
			return true;
		// Requires the exact same runtime class, so a subclass instance never equals an Amount
		// with the same value.
		if ((anOther == null) || (getClass() != anOther.getClass()))
			return false;

		Amount b = (Amount) anOther;

		return amount == b.amount;
	}

	public int hashCode() {
		// Folds the high 32 bits into the low 32 bits, the same way Long.hashCode does, so equal
		// amounts always hash alike.
		return (int) (amount ^ (amount >>> 32));
	}

	/**
	 * Add an amount to a amount.
	 * 
	 * @param anAmount
	 *            the amount to add
	 * @return the sum of both amounts
	 */

	public Amount add(Amount anAmount) {
		return newAmount(amount + anAmount.amount);
	}

	/**
	 * Subtract an amount from a amount.
	 * 
	 * @param anAmount
	 *            the amount to subtract
	 * @return the difference of both amounts
	 */

	public Amount subtract(Amount anAmount) {
		return newAmount(amount - anAmount.amount);
	}

	/**
	 * Multiply an amount with a number
	 * this will work as good as (double)amount would
	 * @param number the factor
	 * @return amount * number
	 */

	public Amount multiply(double number) {
		// Goes through the double value and back through rounding, so 2.5 times 1.1 is computed as
		// 2.75 and stored as 2750.
		return new Amount(getAmount() * number);
	}

	
	/**
	 * Compare this amount to another object
	 * 
	 * @param anOther
	 *            another Amount to compare
	 */

	public int compareTo(Object anOther) {
		// Casts without checking, so an argument that is not an Amount throws ClassCastException.
		return compareTo((Amount) anOther);
	}

	/**
	 * Compare this amount to another
	 * 
	 * @param anOther
	 *            the other amount
	 */

	public int compareTo(Amount anOther) {

		if (amount < anOther.amount)
			return -1;
		if (amount == anOther.amount)
			return 0;
		return 1;
	}

	/**
	 * Is this amount greater than the argument?
	 * 
	 * @param anOther
	 *            another Amount to compare
	 * @return true if this amount is greater than the other
	 */

	public boolean greaterThan(Amount anOther) {
		return compareTo(anOther) > 0;
	}

	/**
	 * Splits the amount into "n" even shares; the remainder is spread one unit
	 * at a time over the first shares. Done with long arithmetic, avoiding
	 * floating point.
	 * 
	 * @param n
	 *            is the number of equal shares to return in the Amount[] array
	 */

	public Amount[] allocate(int n) {
		// The low share is rounded down (toward minus infinity); for a scaled 10 split 3 ways the
		// low share is 3 and the high share is 4, for -10 they are -4 and -3.
		Amount lowResult = newAmount(amount / n - (amount % n < 0 ? 1 : 0));
		Amount highResult = newAmount(lowResult.amount + 1);
		Amount[] results = new Amount[n];
		// For 10 and 3 the remainder is 1, so the result is [4, 3, 3] and the shares add back up
		// to 10; for -10 it is 2, giving [-3, -3, -4].
		int remainder = (int) (amount - lowResult.amount * n);
		for (int i = 0; i < remainder; i++)
			results[i] = highResult;
		for (int i = remainder; i < n; i++)
			results[i] = lowResult;
		return results;
	}

	/**
	 * Allocate an amount according to some ratios.
	 * 
	 * @param ratios
	 *            the ratios according to which to allocate the amount.
	 */

	public Amount[] allocate(long ratios[]) {

		long total = 0;

		// The ratios are summed first because each share is computed as amount times its ratio
		// divided by this total.
		for (int i = 0; i < ratios.length; i++)
			total += ratios[i];

		long remainder = amount;
		Amount[] results = new Amount[ratios.length];

		for (int i = 0; i < results.length; i++) {
			// Each share rounds down: 100 split by {1, 1, 1} gives 33 each, leaving a remainder of
			// 1.
			results[i] = newAmount((amount * ratios[i]) / total);
			remainder -= results[i].amount;
		}
		// Hands out the leftover units one at a time from the first share onward, so {1, 1, 1} on
		// 100 gives [34, 33, 33]; each result is its own object, so the increment touches only one
		// slot.
		for (int i = 0; i < remainder; i++)
			results[i].amount += 1;
		return results;
	}

	private int centFactor() {
		return cents[3];
	}

	/**
	 * Bypasses the scaling constructors so that an already scaled value is stored unchanged.
	 */
	private Amount newAmount(long value) {
		Amount result = new Amount();
		result.amount = value;
		return result;
	}

}
