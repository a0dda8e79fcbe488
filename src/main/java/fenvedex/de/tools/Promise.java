package fenvedex.de.tools;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Bringt die Möglichkeit mit, promises/futures nachzubilden.
 * Konstruktor erwartet einen ThrowingBiConsumer, welcher mit Lambda gefüllt werden kann, der einen 'Resolver' enthält.
 * Die Abfolge von Code wird so klarer und die Möglichkeit das scheiss einfache callbacks zu nested sind (callback-hell)
 * Wird geschmälert.
 * Von Promises wird nur ein Versprechen eines Versprechens in einem then unterstützt, da sich in java die möglichkeit ergibt zwischen
 * promises und rückgaben zu unterscheiden.
 *
 * Um diese Klasse zu verwenden wird es nötig sein mindestens einen 'Resolver' zu implementieren.
 * Ein beispiel für das 'erstellen' eines Promise:
 *          new fenvedex.de.tools.Promise<>((resolveHandler, rejectHandler) -> {
 *                  if(successful)
 *                      resolveHandler(result);
 *                  else
                        rejectHandler(exception);
 *          }
 *
 * Um das Resultat zu erhalten und anschließend je nachdem was damit zu tun. kann implementiert werden.
 *
 *         promise.then(result -> {
 *                  /*success
 *          });
 *
 * oder optional mit ausnahme behandlung
 *
 *         promise.then(result -> {
 *                  /*success
 *          }, exception -> {
 *                  *ex
 *          });
 *
 * oder nachträglich um eine ausnahme zu behandeln
 *
 *         promise.except(exception -> {
 *                  *ex
 *          });
 *
 * Callback-hell reduziert sich hierdurch auf ein minimum, besonders in Kombination mit Lambda.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class Promise<V> {
    private final static String LOG_TAG = "Promise";

    private V value = null;
    private Throwable reason = null;

    private State state = State.PENDING;

    private List<Runnable> fulfilledListeners = new ArrayList<>(); // Runnable's, die auf das Ausführen von resolveHandler reagieren
    private List<Runnable> rejectedListeners = new ArrayList<>(); // Runnable's, die auf das Ausführen von rejectHandler reagieren

    // With asyncStart false the resolver runs to completion inside the constructor, so the state
    // may already be settled on return.
    public Promise(ThrowingBiConsumer<Consumer<V>, Consumer<Throwable>> resolver, boolean asyncStart){

        if(asyncStart){
            // Settling, then and except lock the promise, so a background resolver and then or
            // except calls on the caller's thread see each other's state and listeners.
            new Thread(() -> runResolver(resolver))
            .start();
        }else{
            runResolver(resolver);
        }

    }

    private void runResolver(ThrowingBiConsumer<Consumer<V>, Consumer<Throwable>> resolver){
        try {
            // Both handlers ignore calls once the promise is settled, so only the first resolve or
            // reject takes effect.
            resolver.accept(this::resolveHandler, this::rejectHandler);
        }catch (Throwable throwable){
            //eine Ausnahme im Resolver lehnt das Promise ab
            rejectHandler(throwable);
        }
    }
    /**
     * Erstellt ein schon aufgelöstes Promise, meistens für kurzschlüsse im then ketten
     */
    public static<V> Promise<V> resolve(V value){
        // Settles synchronously, so a then on the result runs its handler immediately.
        return new Promise<>(((resolve, reject) -> {
            resolve.accept(value);
        }), false);
    }
    /**
     * siehe resolve
     */
    public static<V> Promise<V> reject(Throwable throwable){
        return new Promise<>(((resolve, reject) -> {
            reject.accept(throwable);
        }), false);
    }

    // Value is stored before setState so listeners see it when they run.
    private synchronized void resolveHandler(V value){
        if(pending()){
            this.value = value;
            setState(State.FULFILLED);
        }else{
            Log.w(LOG_TAG, "Tried to resolve this promise after it was fulfilled/rejected already.");
        }
    }

    // Reason is stored before setState so rejected listeners read it via getReason.
    private synchronized void rejectHandler(Throwable reason){
        if(pending()){
            this.reason = reason;
            setState(State.REJECTED);
        }else{
            Log.w(LOG_TAG, "Tried to reject this promise after it was fulfilled/rejected already.");
        }
    }

    public V getValue(){
        return value;
    }

    public Throwable getReason(){
        return reason;
    }

    private boolean fulfilled(){
        return state == State.FULFILLED;
    }

    private boolean rejected(){
        return state == State.REJECTED;
    }

    private boolean pending(){
        return state == State.PENDING;
    }

    private void setState(State state){
        // Guards against a second transition; each listener list runs at most once.
        if(pending()){ // bedenken das einweiste promise nicht mehr geändert wird
            this.state = state;
            // Listeners run on whichever thread settles the promise.
            if (fulfilled())
                for (Runnable task : fulfilledListeners)
                    task.run();
            if (rejected())
                for (Runnable task : rejectedListeners)
                    task.run();
        }else{
            Log.w(LOG_TAG, "Tried to change the state of this promise after it was fulfilled/rejected already.");
        }
    }

    /**
     * ermöglicht das Verknüpfen von promises bzw. Operationen mit Rückgabewerten
     * ausnahmen innerhalb von verknüpften Promises werden an das zurückgegebene Promise weitergereicht,
     * oder dem übergebenen rejectHandler übergeben.
     */
    public synchronized<NV> Promise<NV> then(ThrowingFunction<V, Either<Promise<NV>, NV>> resolveHandler, Consumer<Throwable> rejectHandler){
        // The handler is attached to this promise, not to the returned one, so it sees only this
        // promise's rejection.
        if(rejectHandler != null)
            except(rejectHandler);

        // Resolver runs synchronously; it either acts now or registers listeners, so the returned
        // promise follows this one.
        return new Promise<>((resolve, reject) -> {
            if(fulfilled()){
                chainResolve(resolveHandler, resolve, reject);
            }else{
                fulfilledListeners.add(() -> {
                    chainResolve(resolveHandler, resolve, reject);
                });
            }

            // Rejection passes straight through to the returned promise without calling
            // resolveHandler.
            if(rejected()){
                reject.accept(getReason());
            }else{
                rejectedListeners.add(() -> {
                    reject.accept(getReason());
                });
            }
        }, false);
    }

    /**
     * ohne Ausnahme behandlung
     */
    public<NV> Promise<NV> then(ThrowingFunction<V, Either<Promise<NV>, NV>> resolveHandler){
        return then(resolveHandler, null);
    }

    /**
     * Versteht sich beim direkten Verarbeiten der Daten analog wie die anderen then's,
     * es bietet sich an, davon gebrauch zu machen.
     */
    public<NV> Promise<NV> then(ThrowingConsumer<V> resolveHandler, Consumer<Throwable> rejectHandler){
        // Wraps a consumer as a function yielding the B side with null, so the chained promise
        // fulfils with null.
        return then(result -> {
            resolveHandler.accept(result);

            return Either.fromB(null);
        }, rejectHandler);
    }

    public<NV> Promise<NV> then(ThrowingConsumer<V> resolveHandler){

        return then(resolveHandler, null);
    }

    // Called on a fulfilled promise, the handler is stored but never runs.
    public synchronized void except(Consumer<Throwable> rejectHandler){
        if(rejected()){
            rejectHandler.accept(getReason());
        }else{
            rejectedListeners.add(() -> {
                rejectHandler.accept(getReason());
            });
        }
    }

    /**
     * Führt den resolveHandler aus und leitet das Ergebnis (Wert oder nachfolgendes Promise) an resolve/reject weiter.
     */
    @SuppressWarnings("unchecked")
    private<NV> void chainResolve(ThrowingFunction<V, Either<Promise<NV>, NV>> resolveHandler, Consumer<NV> resolve, Consumer<Throwable> reject){
        Either<Promise<NV>, NV> outcome;

        //macht versprechungen einzulösen
        try{
            // Exceptions thrown by the handler reject the chained promise rather than propagating.
            outcome = resolveHandler.run(getValue());
        }catch (Throwable throwable){
            reject.accept(throwable);

            return;
        }

        // The A side is a nested promise whose outcome is forwarded; the B side resolves
        // immediately with the plain value.
        if(outcome.isA()){
            //fügt die nachfolgende promesse in die Warteschleife, bei erfüllung/ablehnung wird der chainingpromise benachrichtigt
            Promise<NV> result = outcome.getA();

            synchronized (result) {
                if(result.fulfilled()){
                    resolve.accept(result.getValue());
                }else{
                    result.fulfilledListeners.add(() -> {
                        resolve.accept(result.getValue());
                    });
                }

                if(result.rejected()){
                    reject.accept(result.getReason());
                }else{
                    result.rejectedListeners.add(() -> {
                        reject.accept(result.getReason());
                    });
                }
            }
        }else{
            resolve.accept(outcome.getB());
        }
    }

    private enum State{
        PENDING, FULFILLED, REJECTED;
    }
}
