/*
 * Single-argument callback with no result; Promise uses it for its resolve, reject and except
 * handlers.
 */
package fenvedex.de.tools;

public interface Consumer<A> {
    void accept(A a);
}
