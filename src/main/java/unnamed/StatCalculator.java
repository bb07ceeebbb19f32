/*
 * Evaluates integer formulas by recursive descent. evaluate resets the shared text and pos, sum
 * folds + and - over products, product folds * and / over terms, and term reads a parenthesized
 * sum, a negated term or a word. Because text and pos are instance fields, one instance parses one
 * formula at a time. Operators of equal rank apply left to right, so 10-2-3 gives 5, and * and /
 * bind tighter, so level*2+tier with level 5 and tier 3 gives 13.
 */
package unnamed;

// Evaluates a General.bin formula for one Stats: integer + - * / and parentheses over numbers
// and the variables level and tier.
public final class StatCalculator {
    private final Stats stats;
    private String text;
    private int pos;

    public StatCalculator(Stats stats) {
        this.stats = stats;
    }

    public final int evaluate(String formula) throws GameException {
        text = formula;
        pos = 0;
        int value = sum();
        // Any text left unread, such as the ')' of 2), means the formula did not parse as a whole.
        if (pos != text.length()) {
            throw new GameException("formula: " + formula);
        }
        return value;
    }

    private int sum() throws GameException {
        int value = product();
        while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            value = text.charAt(pos++) == '+' ? value + product() : value - product();
        }
        return value;
    }

    private int product() throws GameException {
        int value = term();
        while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
            if (text.charAt(pos++) == '*') {
                value *= term();
            } else {
                int divisor = term();
                if (divisor == 0) {
                    throw new GameException("division by zero: " + text);
                }
                // Java integer division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3.
                value /= divisor;
            }
        }
        return value;
    }

    private int term() throws GameException {
        int start = pos;
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            int value = sum();
            if (pos >= text.length() || text.charAt(pos++) != ')') {
                throw new GameException("formula: " + text);
            }
            return value;
        }
        if (pos < text.length() && text.charAt(pos) == '-') {
            pos++;
            // Negation covers only the next term, so -(2+3)*4 gives -5*4, that is -20.
            return -term();
        }
        // Letters and digits are read as one word, so 2level fails Integer.parseInt and is
        // rejected rather than multiplied; a space or any other character stops the scan.
        while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
            pos++;
        }
        String word = text.substring(start, pos);
        int value;
        if (word.equals("level")) {
            value = stats.level;
        } else if (word.equals("tier")) {
            value = stats.tier;
        } else {
            try {
                value = Integer.parseInt(word);
            } catch (NumberFormatException e) {
                throw new GameException("formula: " + text);
            }
        }
        return value;
    }
}
