/*
 * Static factories for in-memory Kafka test fixtures: a Cluster with a chosen partition count per
 * topic and a MockCleaningProducer over it. The producer uses String serializers and
 * DefaultPartitioner. Topics are given as a Multiset, where an element's count is the number of
 * partitions that topic gets.
 */
package de.braretix.permission.client.kafka.test;

import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.kafka.clients.producer.internals.DefaultPartitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.serialization.StringSerializer;

public final class MockProducers {
  private MockProducers() {
    // don't instantiate
  }

  /**
   * For ("t", 3) this holds three copies of "t", which becomes partitions 0, 1 and 2 of topic t.
   */
  private static ImmutableMultiset<String> multiset(String topic, int parts) {
    return ImmutableMultiset.<String>builder()
        .addCopies(topic, parts)
        .build();
  }

  public static Cluster createCluster(String topic, int parts) {
    return createCluster(multiset(topic, parts));
  }

  public static Cluster createCluster(Multiset<String> topics) {
    ArrayList<PartitionInfo> partitions = new ArrayList<>();
    for (Multiset.Entry<String> topic : topics.entrySet()) {
      // Partitions are numbered 0 to count - 1 for each distinct topic.
      for (int partition = 0; partition < topic.getCount(); partition++) {
        partitions.add(createPartitionInfo(topic.getElement(), partition));
      }
    }
    // The cluster has no nodes and no unauthorized or internal topics.
    return new Cluster("test-cluster", new ArrayList<>(0), partitions, Collections.emptySet(), Collections.emptySet());
  }

  public static PartitionInfo createPartitionInfo(String topic, int partition) {
    // The leader is null, and both replica arrays have length equal to the partition number and
    // hold only nulls, so partition 0 gets empty arrays.
    return new PartitionInfo(topic, partition, null, new Node[partition], new Node[partition]);
  }

  public static MockCleaningProducer<String, String> partitionedStringMockProducer(String topic, int parts) {
    return partitionedStringMockProducer(multiset(topic, parts));
  }

  public static MockCleaningProducer<String, String> partitionedStringMockProducer(Multiset<String> topics) {
    // autoComplete true makes MockProducer complete each send immediately, so futures are already
    // done when returned.
    return new MockCleaningProducer<>(createCluster(topics), true, new DefaultPartitioner(), new StringSerializer(), new StringSerializer());
  }
}
