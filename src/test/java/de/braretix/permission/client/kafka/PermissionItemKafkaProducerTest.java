/*
 * Checks the JSON value of item records, the null value of deletions, the inert behaviour of a
 * producer built with no Kafka producer, and the refill order and key filter of republish. The
 * shared mock has three partitions and a checker that always answers processed.
 */
package de.braretix.permission.client.kafka;

import static de.braretix.permission.client.kafka.PermissionItemKafkaProducer.TOPIC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.braretix.permission.client.kafka.test.MockCleaningProducer;
import de.braretix.permission.client.kafka.test.MockProducers;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

class PermissionItemKafkaProducerTest {
  private final MockCleaningProducer<String, String> _kafka = MockProducers.partitionedStringMockProducer(TOPIC, 3);
  private final PermissionItemKafkaProducer _producer = new PermissionItemKafkaProducer(_kafka, metadata -> true, Clock.systemUTC());

  @Test
  void publishItemSendsParentAndParamsAsJson() {
    // The null param is dropped rather than written as JSON null, and the others keep their order.
    _producer.publishItem("doc,1", Optional.of("folder,2"), "a", null, "b");
    // The (String) null cast makes the varargs array hold one null element instead of being null
    // itself; with no parent and nothing kept, the value is an empty object.
    _producer.publishItem("doc,3", Optional.empty(), (String) null);

    assertEquals(List.of(
        new ProducerRecord<>(TOPIC, "doc,1", "{\"parent\":\"folder,2\",\"params\":[\"a\",\"b\"]}"),
        new ProducerRecord<>(TOPIC, "doc,3", "{}")), _kafka.history());
  }

  @Test
  void publishDeletedItemSendsNoValue() {
    _producer.publishDeletedItem("doc,1");

    // A deletion keeps the item id as key and carries a null value.
    assertEquals(List.of(new ProducerRecord<String, String>(TOPIC, "doc,1", null)), _kafka.history());
  }

  @Test
  void withoutProducerNothingIsPublishedNorRepublished() throws Exception {
    // With a null producer, publish returns the shared EMPTY instance and republish never runs its
    // runnable, which would fail the test.
    PermissionItemKafkaProducer producer = new PermissionItemKafkaProducer(null, metadata -> false, Clock.systemUTC());

    assertSame(WaitForOffsets.EMPTY, producer.publishItem("doc,1", Optional.empty()));
    // EMPTY holds no futures, so its loop never runs and it answers true even with a zero timeout.
    assertTrue(WaitForOffsets.EMPTY.waitFor(Duration.ZERO));
    producer.republish(itemType -> true, () -> fail("republished without a producer"));
  }

  @Test
  void republishKeepsTheKeysOfTheItemTypesThatPass() {
    RefillRecordingProducer kafka = new RefillRecordingProducer();
    new PermissionItemKafkaProducer(kafka, metadata -> true, Clock.systemUTC())
        .republish("doc"::equals, () -> kafka._steps.add("republish"));

    // The refill begins for the item topic alone, the runnable runs inside it, the filter is set,
    // then the state is closed.
    assertEquals(List.of("begin [" + TOPIC + "]", "republish", "finish", "close"), kafka._steps);
    Predicate<? super String> keys = kafka._topicFilter.apply(TOPIC);
    // Keys are judged by their leading type: doc,1,2 passes, folder,doc has the wrong type, and a
    // bare doc with no id fails.
    assertTrue(keys.test("doc,1,2"));
    assertFalse(keys.test("folder,doc"));
    assertFalse(keys.test("doc"));
  }
}
