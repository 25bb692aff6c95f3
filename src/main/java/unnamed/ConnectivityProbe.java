/*
 * Measures the round-trip time of an HTTP request that must answer 204 with an empty body, on a
 * connection from the supplied opener. measureLatency runs two attempts 100 ms apart within one
 * shared 6000 ms budget and returns the smaller successful time in milliseconds, or null. Only one
 * connection is probed at a time: attemptProbe claims activeConnection with compare-and-set, and
 * runProbe releases and disconnects it in its finally block. A TimeoutAction is scheduled at each
 * attempt's deadline with that attempt's timedOut flag, and the cancelled flag is checked between
 * steps so that cancellation yields null rather than a partial result.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ConnectivityProbe {
   public static final URL PROBE_URL;
   public final long timeoutMs;
   public final TimeSource clock;
   public final ScheduledExecutorService scheduler;
   /**
    * Holds the one connection currently being probed, or null; it is claimed in attemptProbe and
    * cleared in runProbe's finally block.
    */
   public final AtomicReference activeConnection;
   public final AtomicBoolean cancelled;

   static {
      try {
         PROBE_URL = new URL(System.getProperty("com.dorderix.vpn_user.probeUrl", "https://www.google.com/generate_204"));
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public ConnectivityProbe() {
      SystemTimeSource timeSource = SystemTimeSource.INSTANCE;
      // Per-attempt cap of 2900 ms; the overall budget end in measureLatency can shorten it
      // further.
      this.timeoutMs = 2900L;
      this.clock = timeSource;
      this.scheduler = Executors.newSingleThreadScheduledExecutor();
      this.activeConnection = new AtomicReference<>();
      this.cancelled = new AtomicBoolean(false);
   }

   public final Long measureLatency(BoundConnectionOpener opener) {
      AtomicBoolean cancelled = this.cancelled;
      if (cancelled.get()) {
         return null;
      } else {
         // Both attempts share one end time 6000 ms from now. If the first attempt uses its full
         // 2900 ms and the pause adds 100 ms, the second starts with 3000 ms left and still gets
         // its full 2900 ms cap.
         long budgetEnd = ((Number)this.clock.now()).longValue() + 6000L;
         Long first = this.attemptProbe(opener, budgetEnd);
         if (cancelled.get()) {
            return null;
         } else {
            try {
               // An interrupt restores the thread's interrupt flag and abandons the whole
               // measurement.
               Thread.sleep(100L);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return null;
            }

            if (cancelled.get()) {
               return null;
            } else {
               Long second = this.attemptProbe(opener, budgetEnd);
               if (cancelled.get()) {
                  return null;
               }

               // Lowest latency among the attempts that succeeded.
               Long[] results = new Long[]{first, second};
               // For example, first = null (failed) and second = 42 gives 42, while two nulls
               // leave the list empty and return null.
               ArrayList<Long> measured = new ArrayList<>();
               for (int i = 0; i < 2; i++) {
                  Long result = results[i];
                  if (result != null) {
                     measured.add(result);
                  }
               }

               Iterator<Long> iterator = measured.iterator();
               Long best = null;
               if (iterator.hasNext()) {
                  best = iterator.next();
                  while (iterator.hasNext()) {
                     Long next = iterator.next();
                     if (best.compareTo(next) > 0) {
                        best = next;
                     }
                  }
               }
               return best;
            }
         }
      }
   }

   public final Long attemptProbe(BoundConnectionOpener opener, long budgetEnd) {
      try {
         long startedAt = ((Number)this.clock.now()).longValue();
         // The deadline is the earlier of start + 2900 and budgetEnd. With 50 ms left in the
         // budget the attempt gets 50 ms, and with none left it returns null without opening a
         // connection.
         long deadline = Math.min(this.timeoutMs + startedAt, budgetEnd);
         if (startedAt < deadline) {
            HttpURLConnection connection = (HttpURLConnection)opener.invoke();
            AtomicReference activeConnection = this.activeConnection;
            // The loop retries the compare-and-set only while the slot is seen empty; a slot held
            // by another connection ends the loop.
            do {
               if (activeConnection.compareAndSet(null, connection)) {
                  return this.runProbe(connection, startedAt, deadline);
               }
            } while (activeConnection.get() == null);

            // Another probe is already running.
            connection.disconnect();
            return null;
         }
      } catch (Exception e) {
         // A failed attempt yields no measurement.
      }

      return null;
   }

   /**
    * Sends the request on a connection already claimed as active and returns the elapsed
    * milliseconds since startedAt, or null on cancellation, timeout, a status other than 204 or a
    * non-empty body. I/O failures propagate to attemptProbe, which turns them into null.
    */
   public final Long runProbe(HttpURLConnection connection, long startedAt, long deadline) throws IOException {
      AtomicBoolean cancelled = this.cancelled;
      TimeSource clock = this.clock;
      AtomicReference activeConnection = this.activeConnection;
      Future future = null;

      try {
         long remaining = deadline - ((Number)clock.now()).longValue();
         if (cancelled.get() || remaining <= 0L) {
            return null;
         }

         AtomicBoolean timedOut = new AtomicBoolean(false);
         // The scheduled action gets the timedOut flag and this connection so it can act at the
         // deadline; its future is cancelled in finally whether or not it fired.
         future = this.scheduler.schedule(new TimeoutAction(timedOut, this, connection, 1), remaining, TimeUnit.MILLISECONDS);
         // remaining is at most 2900 because the deadline is never later than start + 2900, so the
         // int cast cannot overflow. Both socket timeouts use the same remaining time.
         int timeout = (int)remaining;
         connection.setConnectTimeout(timeout);
         connection.setReadTimeout(timeout);
         connection.setInstanceFollowRedirects(false);
         connection.setUseCaches(false);
         connection.setRequestProperty("Cache-Control", "no-cache, no-store");
         connection.setRequestProperty("Connection", "close");
         if (cancelled.get() || timedOut.get()) {
            return null;
         }

         // getResponseCode sends the request and blocks for the status. Redirects are not
         // followed, so a 3xx answer ends the attempt here.
         if (connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
            return null;
         }

         // Elapsed time is taken when the status arrives, before the body checks, and is floored
         // to 1 ms so a successful result is never 0.
         long elapsed = ((Number)clock.now()).longValue() - startedAt;
         if (elapsed < 1L) {
            elapsed = 1L;
         }

         // A genuine 204 carries no body.
         String contentLength = connection.getHeaderField("Content-Length");
         if (contentLength != null && !contentLength.equals("0") || connection.getHeaderField("Transfer-Encoding") != null) {
            return null;
         }

         InputStream inputStream = connection.getInputStream();
         int read;
         try {
            read = inputStream.read();
         } catch (Throwable thrown) {
            Closer.closeFinally(inputStream, thrown);
            throw thrown;
         }

         inputStream.close();
         // Any byte before end of stream, cancellation, a fired timer or a passed deadline
         // discards the timing even though the status was valid.
         if (read != -1 || cancelled.get() || timedOut.get() || ((Number)clock.now()).longValue() >= deadline) {
            return null;
         }

         return elapsed;
      } finally {
         if (future != null) {
            future.cancel(false);
         }

         // Release the connection only while it is still the active one.
         do {
            if (activeConnection.compareAndSet(connection, null)) {
               connection.disconnect();
               break;
            }
         } while (activeConnection.get() == connection);
      }
   }

   /**
    * Throws any Throwable unchecked through the generic cast; the RuntimeException return type
    * only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
