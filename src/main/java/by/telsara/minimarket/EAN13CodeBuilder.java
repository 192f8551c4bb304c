package by.telsara.minimarket;

/**
 * Builds the text that draws an EAN-13 symbol in an EAN barcode font, using the character layout
 * such fonts commonly share: the first digit as a plain digit (its glyph carries the left guard),
 * digit 2 in set A ('A'-'J'), digits 3-7 in set A or set B ('K'-'T') as the first digit's parity
 * pattern chooses, '*' for the centre guard, digits 8-13 in set C ('a'-'j') and '+' for the right
 * guard. In a font without barcode glyphs the text shows as these characters.
 */
public class EAN13CodeBuilder {

    // A = set A (odd parity, L), B = set B (even parity, G) for digits 2-7, by the first digit.
    private static final String[] PARITY = {"AAAAAA", "AABABB", "AABBAB", "AABBBA", "ABAABB",
            "ABBAAB", "ABBBAA", "ABABAB", "ABABBA", "ABBABA"};

    private final String code;

    /**
     * @throws IllegalArgumentException when the code is not exactly 13 digits
     */
    public EAN13CodeBuilder(String code) {
        if (!code.matches("\\d{13}")) {
            throw new IllegalArgumentException("EAN-13 needs 13 digits: " + code);
        }
        this.code = code;
    }

    public String getCode() {
        String parity = PARITY[code.charAt(0) - '0'];
        StringBuilder glyphs = new StringBuilder();
        glyphs.append(code.charAt(0));
        for (int i = 1; i <= 6; i++) {
            int digit = code.charAt(i) - '0';
            glyphs.append((char) ((parity.charAt(i - 1) == 'A' ? 'A' : 'K') + digit));
        }
        glyphs.append('*');
        for (int i = 7; i <= 12; i++) {
            glyphs.append((char) ('a' + code.charAt(i) - '0'));
        }
        glyphs.append('+');
        return glyphs.toString();
    }
}
