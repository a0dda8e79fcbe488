/*
 * Holds exactly one of two values. The constructor is private, so an instance comes from fromA or
 * fromB, which set the matching flag; callers test isA or isB before reading the value.
 */
package fenvedex.de.tools;

public class Either<A,B> {
    /**
     * The flags mark which side is set, not a null check, so fromB(null) still reports isB;
     * Promise's consumer-style then relies on this.
     */
    private boolean isA = false, isB = false;

    private A valueA;
    private B valueB;

    private Either(A a, B b){
        valueA = a;
        valueB = b;
    }

    public static<A,B> Either<A,B> fromA(A a){
        Either<A,B> either = new Either<>(a,null);
        either.isA = true;
        either.isB = false;
        return either;
    }

    public static<A,B> Either<A,B> fromB(B b){
        Either<A,B> either = new Either<>(null, b);
        either.isA = false;
        either.isB = true;
        return either;
    }

    public boolean isA(){
        return isA;
    }

    public boolean isB(){
        return isB;
    }

    public A getA(){
        return valueA;
    }

    public B getB(){
        return valueB;
    }
}
