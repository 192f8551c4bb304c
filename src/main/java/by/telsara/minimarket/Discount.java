package by.telsara.minimarket;

/**
 * Тип скидки, хранящий значение в сотых долях; все вычисления происходят с точностью до сотой.
 */
public class Discount {
    /** Хранение */
    private int discount;

    /**
     * Stored in hundredths: an internal 1250 returns 12.5.
     */
    public double getDiscount() {
        return (double) discount / centFactor();
    }

    /**
     * Конструктор из значения в сотых долях.
     *
     * @param discount значение
     */
    public Discount(int discount) {
        this.discount = discount;
    }

    /**
     * Конструктор.
     *
     * @param discount значение
     */
    public Discount(double discount) {
        // Rounds to the nearest hundredth: 12.345 becomes 1235 hundredths.
        this.discount = (int) Math.round(discount * centFactor());
    }

    /** Используется в {@code newDiscount}. */
    private Discount() {
    }

    /**
     * Значение в сотых долях.
     *
     * @return значение
     */
    public int getInt() {
        return discount;
    }

    /**
     * Equals.
     *
     * @param o объект для сравнения
     * @return результат
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Discount discount1 = (Discount) o;
        return discount == discount1.discount;
    }

    /**
     * Hashcode.
     *
     * @return хэш
     */
    @Override
    public int hashCode() {
        // For an int, a shift by 32 is taken mod 32, i.e. no shift, so this XORs the value with
        // itself and always yields 0; equal objects still hash alike.
        return discount ^ (discount >>> 32);
    }

    /**
     * Integer arithmetic on hundredths, so no rounding error; very large sums can overflow int.
     */
    public Discount add(Discount operand) {
        return newDiscount(discount + operand.discount);
    }

    public Discount subtract(Discount operand) {
        return newDiscount(discount - operand.discount);
    }

    /**
     * Goes through double and rounds back, so the result is rounded to a hundredth.
     */
    public Discount multiply(double operand) {
        return new Discount(getDiscount() * operand);
    }

    public int compareTo(Object o) {
        return compareTo((Discount) o);
    }

    public int compareTo(Discount operand) {
        if (discount < operand.discount) {
            return -1;
        } else if (discount == operand.discount) {
            return 0;
        } else {
            return 1;
        }
    }

    public boolean greaterThan(Discount operand) {
        return compareTo(operand) > 0;
    }

    /**
     * Этот метод предназначен для распределения значения между несколькими объектами-носителями.
     * Если поделить значение "нацело", то останется остаток. Каждый объект получает свою долю, а
     * остаток раздаётся по одной единице первым получателям.
     *
     * @param shares сколько объектов-носителей
     * @return массив долей
     */
    public Discount[] allocate(int shares) {
        // Shares must be positive; zero throws ArithmeticException. Example: 1000 over 3 gives
        // 334, 333, 333; the low share is rounded down, so -1000 gives -333, -333, -334.
        Discount low = newDiscount(discount / shares - (discount % shares < 0 ? 1 : 0));
        Discount high = newDiscount(low.discount + 1);
        Discount[] ret = new Discount[shares];

        int remainder = discount - low.discount * shares;
        for (int i = 0; i < remainder; i++) {
            ret[i] = high;
        }

        for (int i = remainder; i < shares; i++) {
            ret[i] = low;
        }

        return ret;
    }

    /**
     * Каков множитель для перевода в минимальные единицы.
     *
     * @return множитель
     */
    private int centFactor() {
        return cents[0];
    }

    /**
     * Число минимальных единиц (сотых долей) в единице величины.
     */
    private static final int[] cents = {
            100,
    };

    private Discount newDiscount(int pennies) {
        Discount ret = new Discount();
        ret.discount = pennies;
        return ret;
    }
}
