package fenvedex.de.tools;

/**
 * Two values kept together, such as the device pin and the temporary pin.
 */
public class Pair<F, S> {
    /**
     * Only first can change after construction; second always stays as given.
     */
    private F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }
}
