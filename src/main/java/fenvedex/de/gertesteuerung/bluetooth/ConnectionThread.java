/*
 * Runs a reader thread over a Bluetooth socket and matches each incoming packet to the caller
 * waiting for it. run() appends each read to a shared byte buffer, tries to parse a Response from
 * its start, strips the parsed bytes and passes the response to the handler registered in
 * requestQueue for its type. sendRequest lets one request at a time hold requestLock, registers
 * that handler, writes the request and starts a 10 s timeout. A 1 s timer clears a partial packet
 * that never completes. cancel() stops the loop and closes the streams, the socket and both
 * timers; failures are reported through onError only until then.
 */
package fenvedex.de.gertesteuerung.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import fenvedex.de.gertesteuerung.bluetooth.requests.Request;
import fenvedex.de.gertesteuerung.bluetooth.responses.Response;
import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.gertesteuerung.exceptions.IncompleteException;
import fenvedex.de.gertesteuerung.exceptions.TimeoutException;
import fenvedex.de.tools.Consumer;
import fenvedex.de.tools.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionThread extends Thread {

    private static final String LOG_TAG = "ConnectionThread";
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Callback for read, parse-loop and interrupt failures; error() suppresses it once cancel()
     * has run.
     */
    private Consumer<Exception> onError;
    /**
     * Written by cancel() on another thread and read by the loop each pass, so it must be
     * volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Bytes received but not yet consumed by a parsed response; the incomplete-timeout task clears
     * it from the Timer thread.
     */
    private volatile byte[] buffer = new byte[0];
    /**
     * One pending handler per response type: a second put for the same type replaces the first.
     */
    volatile Map<ResponseType, Consumer<Response>> requestQueue = new ConcurrentHashMap<>();
    private final Timer incompleteTimeout = new Timer();
    private TimerTask incompleteTimeoutTask = null;
    private final Timer requestTimeout = new Timer();
    private TimerTask requestTimeoutTask = null;
    /**
     * Held from registration until the response arrives, the timeout fires or the write fails, so
     * only one request is in flight.
     */
    AtomicBoolean requestLock = new AtomicBoolean(false);

    ConnectionThread(BluetoothSocket socket, Consumer<Exception> onError) throws IOException {
        this.socket = socket;
        this.onError = onError;

        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    /**
     * Closing the streams in cancel() makes the blocked read throw; the cancelled check keeps that
     * shutdown from being reported as an error.
     */
    private void error(Exception e) {
        if (!cancelled) {
            Log.e(LOG_TAG, "Exception in CT", e);
            onError.accept(e);
        }
    }

    @Override
    public void run() {
        // Each read takes at most 64 bytes; longer packets build up in buffer over several reads.
        byte[] readBuffer = new byte[64];

        // Keep listening to the Input Stream while connected
        while (!cancelled) {
            Log.d(LOG_TAG, "Waiting for data from the device...");

            // Exits on the first available() call returning a non-negative count; the 10 ms sleep
            // runs only on a negative count, and an IOException ends the thread.
            while (!cancelled) {
                try {
                    int availableBytes = inputStream.available();
                    if (availableBytes >= 0) {
                        break;
                    }
                }
                // if InputStream#available throws exception, our connection thus has to be over ):
                catch (IOException ex) {
                    error(ex);
                    return;
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    error(e);
                    return;
                }

            }

            if (cancelled) {
                return;
            }

            int bytes;
            // Read from the InputStream
            try {
                bytes = inputStream.read(readBuffer);
            } catch (IOException e) {
                error(e);
                return;
            }

            Log.d(LOG_TAG, "Received " + bytes + " bytes.");
            // read returns -1 at end of stream: the device closed the link, which ends this thread.
            if (bytes == -1) {
                Log.d(LOG_TAG, "Empty read, skipping parse step.");
                error(new IOException("The device closed the connection."));
                return;
            }

            // Appends the new bytes to the leftovers, e.g. 5 buffered plus 3 read give an 8-byte
            // buffer for the parse.
            byte[] newBuffer = new byte[buffer.length + bytes];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            System.arraycopy(readBuffer, 0, newBuffer, buffer.length, bytes);
            buffer = newBuffer;

            Log.d(LOG_TAG, "Trying to parse the response...");
            Response parsedResponse = null;
            // An IncompleteException keeps the buffer and starts the 1 s timer so more bytes can
            // arrive; any other parse failure drops the whole buffer so a bad packet does not
            // block later ones.
            try {
                parsedResponse = Response.parse(buffer);
            } catch (IncompleteException e) {
                startIncompleteTimeout();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception while parsing", e);
                buffer = new byte[0];
            }

            if (parsedResponse != null) {
                Log.d(LOG_TAG, "Response parsed!");
                cancelIncompleteTimeout();

                // Strip the packet of its data
                int byteSize = parsedResponse.getByteSize();
                byte[] newData = new byte[buffer.length - byteSize];
                System.arraycopy(buffer, byteSize, newData, 0, newData.length);
                buffer = newData;

                Consumer<Response> responseHandler = requestQueue.get(parsedResponse.getType());
                if (responseHandler == null) {
                    Log.e(LOG_TAG, "Received unexpected response: " + parsedResponse + ".");
                    continue;
                }

                // Runs on this reader thread; for a sendRequest handler it cancels the timeout,
                // releases the lock and resolves the promise.
                responseHandler.accept(parsedResponse);
            }
        }
    }

    private void startIncompleteTimeout() {
        Log.d(LOG_TAG, "Starting incomplete timeout.");
        // Only the latest partial packet is timed: any earlier task is cancelled before a new one
        // is made.
        cancelIncompleteTimeout();

        TimerTask task = incompleteTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Incomplete timeout occurred!");
                // After 1000 ms without a full packet, the partial bytes are discarded so the next
                // packet starts on an empty buffer.
                ConnectionThread.this.buffer = new byte[0];
            }
        };
        this.incompleteTimeout.schedule(task, 1000);
    }

    private synchronized void cancelIncompleteTimeout() {
        if (this.incompleteTimeoutTask != null) {
            Log.d(LOG_TAG, "Incomplete timeout cancelled.");
            this.incompleteTimeoutTask.cancel();
            this.incompleteTimeoutTask = null;
        }
    }

    Promise<Response> sendRequest(Request request) {
        return new Promise<>((resolve, reject) -> {

            // Polls every 250 ms until no other request holds the lock.
            while (!requestLock.compareAndSet(false, true)) {
                Thread.sleep(250);
            }

            // If no response comes within 10 s, this drops the handler, frees the lock and rejects
            // the promise with a TimeoutException.
            requestTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "Request timeout occurred.");
                    requestQueue.remove(request.getResponseType());
                    requestLock.set(false);
                    reject.accept(new TimeoutException());
                }
            };

            // Registered before the write so a fast response is not logged as unexpected.
            requestQueue.put(request.getResponseType(), response -> {
                requestTimeoutTask.cancel();
                Log.d(LOG_TAG, "Cancelled response timeout.");
                requestLock.set(false);

                resolve.accept(response);
            });


            Log.d(LOG_TAG, "Sending request: " + request + ".");

            try {
                outputStream.write(request.serialize());
                outputStream.flush();
            } catch (IOException e) {
                // Releases the lock so later requests are not blocked, and drops the handler
                // registered above so it cannot answer a later request of the same type.
                requestQueue.remove(request.getResponseType());
                requestLock.set(false);
                throw e;
            }

            Log.d(LOG_TAG, "Request sent.");
            Log.d(LOG_TAG, "Scheduling response timeout to ten seconds.");
            // Scheduled only after a successful write, so a failed write leaves no timeout
            // pending.
            requestTimeout.schedule(requestTimeoutTask, 10000);
        }, true);
    }

    void cancel() {
        // Set before anything is closed so the exceptions this causes in run() are not reported.
        cancelled = true;

        Log.d(LOG_TAG, "Closing the BluetoothSocket InputStream...");
        try {
            inputStream.close();
            Log.d(LOG_TAG, "BluetoothSocket InputStream closed.");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception while closing the BluetoothSocket InputStream", e);
        }

        Log.d(LOG_TAG, "Closing the BluetoothSocket OutputStream...");
        try {
            outputStream.close();
            Log.d(LOG_TAG, "BluetoothSocket OutputStream closed.");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception while closing the BluetoothSocket OutputStream", e);
        }

        Log.d(LOG_TAG, "Closing the BluetoothSocket...");
        try {
            socket.close();
            Log.d(LOG_TAG, "BluetoothSocket closed.");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception while closing the BluetoothSocket", e);
        }

        TimerTask incompleteTimeoutTask = this.incompleteTimeoutTask;
        if (incompleteTimeoutTask != null) {
            incompleteTimeoutTask.cancel();
        }
        incompleteTimeout.cancel();

        TimerTask requestTimeoutTask = this.requestTimeoutTask;
        if (requestTimeoutTask != null) {
            requestTimeoutTask.cancel();
        }
        requestTimeout.cancel();
    }

    BluetoothSocket getSocket() {
        return socket;
    }
}
