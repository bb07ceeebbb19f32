package unnamed;

// Thrown when a data table holds what the game cannot use, such as a formula StatCalculator cannot read.
public final class GameException extends Exception {
    /**
     * StatCalculator puts the whole formula text into this message.
     */
    public GameException(String message) {
        super(message);
    }
}
