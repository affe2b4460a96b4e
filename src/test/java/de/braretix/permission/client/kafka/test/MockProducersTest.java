/*
 * Checks that the topic-and-count mock lists partitions 0 to 2, and that sending the six keys
 * doc,10 to doc,15 lands them on more than one partition rather than putting every record on one.
 */
package de.braretix.permission.client.kafka.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.junit.jupiter.api.Test;

class MockProducersTest {
  @Test
  void partitionedProducerSpreadsKeysOverItsPartitions() throws Exception {
    MockCleaningProducer<String, String> producer = MockProducers.partitionedStringMockProducer("just.permission.item", 3);
    Set<Integer> used = new HashSet<>();
    for (int id = 10; id < 16; id++) {
      // get() on the send future yields the RecordMetadata, whose partition is the one the mock
      // chose for that key.
      used.add(producer.send(new ProducerRecord<>("just.permission.item", "doc," + id, "{}")).get().partition());
    }

    assertEquals(List.of(0, 1, 2), producer.partitionsFor("just.permission.item").stream().map(PartitionInfo::partition).toList());
    assertTrue(used.size() > 1, "partitions used: " + used);
  }
}
