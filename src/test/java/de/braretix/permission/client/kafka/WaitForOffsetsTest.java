/*
 * Drives WaitForOffsets through the two role records of one publish on a three-partition mock,
 * with checkers that count their calls or never pass.
 */
package de.braretix.permission.client.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.test.MockProducers;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class WaitForOffsetsTest {
  private static WaitForOffsets publishTwoRoles(PermissionOffsetChecker checker) {
    return new MultiRoleAssignmentKafkaProducer(MockProducers.partitionedStringMockProducer(MultiRoleAssignmentKafkaProducer.TOPIC, 3), checker, Clock.systemUTC())
        .publishRoleReplacements(Map.of(Role.create("reader@doc,1"), List.of(), Role.create("reader@doc,2"), List.of()));
  }

  @Test
  void waitForAnswersTrueOnceTheRecordsAreProcessed() throws Exception {
    AtomicInteger checks = new AtomicInteger();

    // Calls 1 and 2 fail for the first record, call 3 passes it and call 4 passes the second at
    // once, giving 4 calls in all.
    assertTrue(publishTwoRoles(metadata -> checks.incrementAndGet() > 2).waitFor(Duration.ofSeconds(10)));
    assertEquals(4, checks.get());
  }

  @Test
  void waitForAnswersFalseWhenTheTimeoutPassesFirst() throws Exception {
    // A checker that never passes keeps polling until the 50 ms deadline on the system clock, then
    // the wait answers false.
    assertFalse(publishTwoRoles(metadata -> false).waitFor(Duration.ofMillis(50)));
  }
}
