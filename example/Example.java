// One short example of the library: the caller's part, on the shipped mock producers.
import com.google.common.collect.ImmutableMultiset;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer;
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.kafka.test.MockCleaningProducer;
import de.braretix.permission.client.kafka.test.MockProducers;
import de.braretix.permission.client.model.Role;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.internals.DefaultPartitioner;
import org.apache.kafka.common.Cluster;

public class Example {
  public static void main(String[] args) throws Exception {
    // Each topic is added three times; the same multiset builds the mock producer here and, below,
    // the cluster that the printed partition numbers come from.
    ImmutableMultiset<String> topics = ImmutableMultiset.<String>builder()
        .addCopies("just.permission.item", 3)
        .addCopies("just.permission.multiRoleAssignment", 3)
        .build();
    // Both publishers share this one mock, so its history holds the records of both topics in the
    // order they were sent.
    MockCleaningProducer<String, String> kafka = MockProducers.partitionedStringMockProducer(topics);
    // stands in for the permission service: it has processed what the mock producer holds
    PermissionOffsetChecker checker = metadata -> metadata.offset() < kafka.history().size();
    PermissionItemKafkaProducer items = new PermissionItemKafkaProducer(kafka, checker, Clock.systemUTC());
    MultiRoleAssignmentKafkaProducer roles = new MultiRoleAssignmentKafkaProducer(kafka, checker, Clock.systemUTC());

    // No parent and no params, so the value is the empty JSON object that the item test asserts.
    items.publishItem("folder,1", Optional.empty());
    // The parent and both params go into one JSON value, params in the order given.
    items.publishItem("doc,2", Optional.of("folder,1"), "draft", "en");
    // Sent with the item id as key and a null value.
    items.publishDeletedItem("doc,3");
    // Each key role becomes one record whose value is the JSON array of its replacements.
    Map<Role, List<Role>> replacements = Map.of(
        Role.create("reader@doc,2"), List.of(Role.create("reader@folder,1")),
        Role.create("writer@doc,2"), List.of(Role.create("writer@folder,1"), Role.create("owner@folder,1")));
    // The records are sent here, since WaitForOffsets collects its stream at once; only the
    // waiting is left for later.
    WaitForOffsets wait = roles.publishRoleReplacements(replacements);
    // The runnable sends the same replacements again inside a refill for the doc roles reader and
    // writer.
    roles.republishForItemRoles("doc", Set.of("reader", "writer"), () -> roles.publishRoleReplacements(replacements));

    // the partition that the mock producer's partitioner chose for each key
    Cluster cluster = MockProducers.createCluster(topics);
    // The partition is worked out again from each key, hashed as UTF-8 bytes over the cluster's
    // partitions.
    DefaultPartitioner partitioner = new DefaultPartitioner();
    for (ProducerRecord<String, String> record : kafka.history()) {
      byte[] key = record.key().getBytes(StandardCharsets.UTF_8);
      int partition = partitioner.partition(record.topic(), record.key(), key, record.value(), null, cluster);
      // The deletion's null value prints as null.
      System.out.printf("%s %d %s %s%n", record.topic(), partition, record.key(), record.value());
    }
    // True once every sent offset is below the count of records in history, or false after five
    // seconds.
    System.out.println("processed: " + wait.waitFor(Duration.ofSeconds(5)));
  }
}
