/*
 * Two-argument callback that returns nothing and declares no checked exceptions.
 */
package fenvedex.de.tools;

public interface BiConsumer<A,B> {
    void accept(A a, B b);
}
