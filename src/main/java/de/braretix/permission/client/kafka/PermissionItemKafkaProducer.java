/*
 * Publishes permission items to a Kafka topic keyed by item id. The value is a JSON object with an
 * optional parent and the non-null params, or null for a deleted item. Both publish paths go
 * through send, which wraps the single send future in WaitForOffsets. When no producer was
 * supplied, send returns WaitForOffsets.EMPTY instead. republish runs the caller's action inside a
 * refill on the topic and finishes it with a predicate on the item type, taken as each key's
 * prefix before the first comma. Without a producer, republish does nothing.
 */
package de.braretix.permission.client.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.annotations.VisibleForTesting;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;

import java.time.Clock;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.jspecify.annotations.Nullable;

public class PermissionItemKafkaProducer implements PermissionItemProducer {
  @VisibleForTesting
  static final String TOPIC = "just.permission.item";
  private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
  /**
   * May be null, in which case every publish returns WaitForOffsets.EMPTY and republish returns at
   * once.
   */
  private final @Nullable KafkaCleaningProducer<String, String> _kafkaProducer;
  private final PermissionOffsetChecker _permissionOffsetChecker;
  private final Clock _clock;

  public PermissionItemKafkaProducer(
      @Nullable KafkaCleaningProducer<String, String> kafkaProducer,
      PermissionOffsetChecker permissionOffsetChecker,
      Clock clock) {
    _kafkaProducer = kafkaProducer;
    _permissionOffsetChecker = permissionOffsetChecker;
    _clock = clock;
  }

  @Override
  public WaitForOffsets publishDeletedItem(String itemId) {
    // A null value gives a record that Kafka treats as a tombstone for this item id.
    return send(itemId, null);
  }

  @Override
  public void republish(Predicate<String> itemTypePredicate, Runnable doRepublish) {
    if (_kafkaProducer == null) {
      return;
    }
    try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(TOPIC)) {
      doRepublish.run();
      // A key "doc,42" tests "doc". A key without a comma is rejected without consulting the
      // predicate.
      state.finishRefill(key -> {
        // keys start with the item type, followed by a comma
        int comma = key.indexOf(',');
        if (comma < 0) {
          return false;
        }
        return itemTypePredicate.test(key.substring(0, comma));
      });
    }
  }

  @Override
  public WaitForOffsets publishItem(
      String itemId, Optional<String> parent, @Nullable String... params) {
    // Parent "p1" with params ("a", null, "b") yields {"parent":"p1","params":["a","b"]}. No
    // parent and only null params yields {}.
    ObjectNode node = JSON_MAPPER.createObjectNode();
    parent.ifPresent(parentId -> node.set("parent", TextNode.valueOf(parentId)));
    // A null varargs array is accepted and treated like no params.
    if (params != null && params.length > 0) {
      ArrayNode array = JSON_MAPPER.createArrayNode();
      Arrays.stream(params).filter(Objects::nonNull).forEach(array::add);
      if (array.size() > 0) {
        node.set("params", array);
      }
    }

    try {
      return send(itemId, JSON_MAPPER.writeValueAsString(node));
    } catch (JsonProcessingException e) {
      // Serialising an ObjectNode built only from text nodes is reported as an invalid argument.
      throw new IllegalArgumentException(e);
    }
  }

  private WaitForOffsets send(String itemId, @Nullable String json) {
    if (_kafkaProducer == null) {
      return WaitForOffsets.EMPTY;
    }
    return new WaitForOffsets(
        _kafkaProducer.send(new ProducerRecord<>(TOPIC, itemId, json)),
        _permissionOffsetChecker, _clock);
  }
}
