package de.braretix.permission.client;

import org.apache.kafka.clients.producer.RecordMetadata;

/** Handed in by the library's caller: tells whether the permission service has processed a sent record. */
public interface PermissionOffsetChecker {
  /**
   * Polled by WaitForOffsets until it answers true or the deadline passes.
   */
  boolean isProcessed(RecordMetadata metadata);
}
