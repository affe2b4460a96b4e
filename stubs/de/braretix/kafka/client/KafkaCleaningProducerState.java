// Stand-in for the maker's Kafka client library (de.braretix.kafka.client), which can't be had:
// only the members that this library calls.
package de.braretix.kafka.client;

import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class KafkaCleaningProducerState<K> implements AutoCloseable {
  private final Set<String> _topics;

  protected KafkaCleaningProducerState(Set<String> topics) {
    _topics = topics;
  }

  public abstract void finishRefillTopicFilter(Function<? super String, Predicate<? super K>> topicAndKeyPredicate);

  public void finishRefill(Predicate<? super K> keyPredicate) {
    finishRefillTopicFilter(topic -> _topics.contains(topic) ? keyPredicate : key -> false);
  }

  @Override
  public abstract void close();
}
