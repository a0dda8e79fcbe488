/*
 * Single-argument function that returns a result and declares no checked exceptions.
 */
package fenvedex.de.tools;

public interface Function<P,R> {
    R run(P a);
}
