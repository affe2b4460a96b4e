/*
 * A Kafka MockProducer that also implements KafkaCleaningProducer for tests. Sends and recorded
 * history behave exactly as in MockProducer. beginRefill returns a state whose
 * finishRefillTopicFilter and close do nothing, so a refill cycle runs the caller's republish work
 * but never applies any key filter. The constructors only forward their arguments to the matching
 * MockProducer constructors.
 */
package de.braretix.permission.client.kafka.test;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.serialization.Serializer;
import org.jspecify.annotations.Nullable;

public class MockCleaningProducer<K, V> extends MockProducer<K, V> implements KafkaCleaningProducer<K, V> {

  public MockCleaningProducer(Cluster cluster, boolean autoComplete, @Nullable Partitioner partitioner, @Nullable Serializer<K> keySerializer, @Nullable Serializer<V> valueSerializer) {
    super(cluster, autoComplete, partitioner, keySerializer, valueSerializer);
  }

  public MockCleaningProducer(boolean autoComplete, @Nullable Partitioner partitioner, @Nullable Serializer<K> keySerializer, @Nullable Serializer<V> valueSerializer) {
    super(autoComplete, partitioner, keySerializer, valueSerializer);
  }

  public MockCleaningProducer(boolean autoComplete, @Nullable Serializer<K> keySerializer, @Nullable Serializer<V> valueSerializer) {
    super(autoComplete, keySerializer, valueSerializer);
  }

  public MockCleaningProducer() {}

  @Override
  public KafkaCleaningProducerState<K> beginRefill(Set<String> topics) {
    // The requested topics are passed to the state, but neither override reads them.
    return new KafkaCleaningProducerState<K>(topics) {
      @Override
      public void finishRefillTopicFilter(Function<? super String, Predicate<? super K>> topicAndKeyPredicate) {
        // do nothing
      }

      @Override
      public void close() {
        // do nothing
      }
    };
  }
}
