// Stand-in for the maker's Kafka client library (de.braretix.kafka.client), which can't be had:
// only the members that this library calls. The library's callers hand in the real producer.
package de.braretix.kafka.client;

import java.util.Set;

import org.apache.kafka.clients.producer.Producer;

public interface KafkaCleaningProducer<K, V> extends Producer<K, V> {
  KafkaCleaningProducerState<K> beginRefill(Set<String> topics);

  default KafkaCleaningProducerState<K> beginRefill(String... topics) {
    return beginRefill(Set.of(topics));
  }
}
