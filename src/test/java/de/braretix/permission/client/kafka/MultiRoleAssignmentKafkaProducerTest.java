/*
 * Checks that role replacements go out as one keyed record per role, and which role strings the
 * refill's key filter keeps for an item type. The publish test sorts history by key because Map.of
 * has no set iteration order; the republish tests replay a fixed list of role strings through the
 * filter that RefillRecordingProducer captures.
 */
package de.braretix.permission.client.kafka;

import static de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer.TOPIC;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.permission.client.kafka.test.MockCleaningProducer;
import de.braretix.permission.client.kafka.test.MockProducers;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

class MultiRoleAssignmentKafkaProducerTest {
  @Test
  void publishRoleReplacementsSendsOneRecordPerRoleWithoutWaiting() {
    MockCleaningProducer<String, String> kafka = MockProducers.partitionedStringMockProducer(TOPIC, 3);
    // The returned WaitForOffsets is dropped, so the test only looks at what was sent, not at
    // whether it was processed.
    new MultiRoleAssignmentKafkaProducer(kafka, metadata -> true, Clock.systemUTC()).publishRoleReplacements(Map.of(
        Role.create("reader@doc,1"), List.of(Role.create("reader@doc,2"), Role.create("writer@doc,2")),
        Role.create("writer@doc,1"), List.of()));

    // An empty replacement list still sends a record, with the value [] rather than no value.
    assertEquals(List.of(
        new ProducerRecord<>(TOPIC, "reader@doc,1", "[\"reader@doc,2\",\"writer@doc,2\"]"),
        new ProducerRecord<>(TOPIC, "writer@doc,1", "[]")),
        kafka.history().stream().sorted(Comparator.comparing(ProducerRecord::key)).toList());
  }

  @Test
  void republishForItemRolesKeepsTheNamedRolesOfTheItemType() {
    // Only role name reader with type doc and an id passes: xreader, folder, mydoc and the id-less
    // reader@doc are all dropped.
    assertEquals(List.of("reader@doc,1"), republished(producer -> producer.republishForItemRoles("doc", Set.of("reader"), () -> {})));
  }

  @Test
  void republishForAllItemRolesKeepsEveryRoleOfTheItemType() {
    // Here xreader@doc,1 passes too, so this filter ignores the role name, while reader@doc
    // without an id still fails.
    assertEquals(List.of("reader@doc,1", "writer@doc,1", "xreader@doc,1"), republished(producer -> producer.republishForAllItemRoles("doc", () -> {})));
  }

  private static List<String> republished(Consumer<MultiRoleAssignmentKafkaProducer> republish) {
    RefillRecordingProducer kafka = new RefillRecordingProducer();
    republish.accept(new MultiRoleAssignmentKafkaProducer(kafka, metadata -> true, Clock.systemUTC()));
    // The candidates hold a wrong role name, a wrong type, a type that only ends in doc and a
    // missing id; filtering keeps their order, so the expected lists follow it.
    return Stream.of("reader@doc,1", "writer@doc,1", "xreader@doc,1", "reader@folder,1", "reader@mydoc,1", "reader@doc")
        .filter(kafka._topicFilter.apply(TOPIC)::test).toList();
  }
}
