package de.braretix.permission.client.kafka;

import de.braretix.permission.client.PermissionOffsetChecker;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.RecordMetadata;

/** Waits until the permission service has processed the records of one publish. */
public class WaitForOffsets {
  /**
   * With no records, waitFor returns true at once, even with a zero timeout, and never calls the
   * checker.
   */
  public static final WaitForOffsets EMPTY = new WaitForOffsets(Stream.empty(), metadata -> true, Clock.systemUTC());
  private static final long POLL_MILLIS = 10;
  private final List<Future<RecordMetadata>> _futures;
  private final PermissionOffsetChecker _permissionOffsetChecker;
  private final Clock _clock;

  public WaitForOffsets(Stream<Future<RecordMetadata>> futures, PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
    // consumed at once: a lazy stream sends its records only as it is consumed
    _futures = futures.collect(Collectors.toList());
    _permissionOffsetChecker = permissionOffsetChecker;
    _clock = clock;
  }

  public WaitForOffsets(Future<RecordMetadata> future, PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
    this(Stream.of(future), permissionOffsetChecker, clock);
  }

  /** True once every record is sent and processed; false when the timeout, on the clock, passes first. */
  public boolean waitFor(Duration timeout) throws InterruptedException, ExecutionException {
    // One deadline covers all records together, not one per record.
    Instant deadline = _clock.instant().plus(timeout);
    for (Future<RecordMetadata> future : _futures) {
      // isDone comes first, so get() never blocks past the deadline; a failed send makes get()
      // throw ExecutionException.
      while (!future.isDone() || !_permissionOffsetChecker.isProcessed(future.get())) {
        // Reaching the deadline exactly counts as passed; the clock is read only while a record is
        // still pending.
        if (!_clock.instant().isBefore(deadline)) {
          return false;
        }
        Thread.sleep(POLL_MILLIS);
      }
    }
    return true;
  }
}
