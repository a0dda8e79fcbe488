/*
 * Two-argument callback that may throw; Promise's resolver receives its resolve and reject
 * handlers through it.
 */
package fenvedex.de.tools;

public interface ThrowingBiConsumer<A,B> {
    void accept(A a, B b) throws Throwable;
}
