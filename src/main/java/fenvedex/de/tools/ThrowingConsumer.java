/*
 * Single-argument callback that may throw any Throwable; Promise uses it for value handlers.
 */
package fenvedex.de.tools;

public interface ThrowingConsumer<A> {
    void accept(A a)throws Throwable;
}
