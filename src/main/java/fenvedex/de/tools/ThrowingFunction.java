package fenvedex.de.tools;

/**
 * Function that returns a result and may throw; Promise's then turns a thrown error into a
 * rejection.
 */
public interface ThrowingFunction<P,R> {
    R run(P a) throws Throwable;
}
