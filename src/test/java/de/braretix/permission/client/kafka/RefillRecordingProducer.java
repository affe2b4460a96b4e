/*
 * Test producer that overrides beginRefill to log each refill step into _steps and to keep the
 * topic-and-key filter handed to finishRefillTopicFilter, without refilling anything. Tests then
 * replay chosen topics and keys through _topicFilter.
 */
package de.braretix.permission.client.kafka;

import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.kafka.test.MockCleaningProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.kafka.common.serialization.StringSerializer;
import org.jspecify.annotations.Nullable;

/** Records the steps of a refill and the topic and key filter that reaches its end. */
class RefillRecordingProducer extends MockCleaningProducer<String, String> {
  final List<String> _steps = new ArrayList<>();
  /**
   * Null until a refill finishes; tests read it only after the republish call has returned.
   */
  @Nullable Function<? super String, Predicate<? super String>> _topicFilter;

  RefillRecordingProducer() {
    super(true, new StringSerializer(), new StringSerializer());
  }

  @Override
  public KafkaCleaningProducerState<String> beginRefill(Set<String> topics) {
    _steps.add("begin " + topics);
    // The topic set goes to the state, so a plain finishRefill call wraps its key filter to reject
    // every other topic.
    return new KafkaCleaningProducerState<>(topics) {
      @Override
      public void finishRefillTopicFilter(Function<? super String, Predicate<? super String>> topicAndKeyPredicate) {
        _steps.add("finish");
        _topicFilter = topicAndKeyPredicate;
      }

      @Override
      public void close() {
        _steps.add("close");
      }
    };
  }
}
