/*
 * Publishes role replacement lists to a Kafka topic keyed by the replaced role, and re-fills that
 * topic through a cleaning producer. publishRoleReplacements turns each role's replacements into a
 * JSON array of role strings and builds one record per map entry. It passes the resulting send
 * futures to WaitForOffsets along with the offset checker and clock. The republish methods open a
 * refill on the topic, run the caller's action, and then pass finishRefill a key predicate. That
 * predicate re-parses each key with Role.create, so the action's sends must happen inside that
 * window. The item-based variants build the predicate from "roleName@itemType," patterns in the
 * role string.
 */
package de.braretix.permission.client.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.kafka.client.KafkaCleaningProducerState;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiRoleAssignmentKafkaProducer implements MultiRoleAssignmentProducer {
  @VisibleForTesting
  static final String TOPIC = "just.permission.multiRoleAssignment";
  private static final Logger LOG = LoggerFactory.getLogger(MultiRoleAssignmentKafkaProducer.class);
  private final KafkaCleaningProducer<String, String> _kafkaProducer;
  private final PermissionOffsetChecker _permissionOffsetChecker;
  private final Clock _clock;
  private final ObjectMapper _objectMapper = new ObjectMapper();

  public MultiRoleAssignmentKafkaProducer(KafkaCleaningProducer<String, String> kafkaProducer, PermissionOffsetChecker permissionOffsetChecker, Clock clock) {
    _kafkaProducer = kafkaProducer;
    _permissionOffsetChecker = permissionOffsetChecker;
    _clock = clock;
  }

  /**
   * Send callback: only failed sends are logged, and successful ones leave no trace.
   */
  private void logErrorCallback(RecordMetadata metadata, @Nullable Exception exception) {
    if (exception != null) {
      LOG.error("Could not publish share to topic " + metadata.topic(), exception);
    }
  }

  @Override
  public WaitForOffsets publishRoleReplacements(Map<Role, List<Role>> roleReplacements) {
    // Keys use Role.toString() while values use Role.asString for each replacement. Two roles with
    // equal toString would make toMap throw IllegalStateException. A list whose roles render as
    // "x" and "y" becomes ["x","y"], and an empty list becomes [].
    Map<String, String> stringifiedReplacements = roleReplacements.entrySet().stream()
        .collect(Collectors.toMap(
            entry -> entry.getKey().toString(),
            entry -> {
              try {
                return _objectMapper.writeValueAsString(entry.getValue().stream().map(Role::asString).collect(Collectors.toList()));
              } catch (JsonProcessingException e) {
                // The checked JSON error is wrapped so it can leave the lambda.
                throw new RoleProcessingException(e);
              }
            }
        ));

    // Stream.map is lazy, so no record is sent on this line; each send runs only when the stream
    // handed to WaitForOffsets is consumed.
    Stream<Future<RecordMetadata>> futures = stringifiedReplacements.entrySet().stream()
        .map(replacement -> new ProducerRecord<>(TOPIC, replacement.getKey(), replacement.getValue()))
        .map(record -> _kafkaProducer.send(record, this::logErrorCallback));

    return new WaitForOffsets(futures, _permissionOffsetChecker, _clock);
  }

  @Override
  public void republish(Predicate<Role> rolePredicate, Runnable doRepublish) {
    // try-with-resources closes the refill state even if doRepublish or finishRefill throws.
    try (KafkaCleaningProducerState<String> state = _kafkaProducer.beginRefill(TOPIC)) {
      doRepublish.run();
      state.finishRefill(key -> rolePredicate.test(Role.create(key)));
    }
  }

  @Override
  public void republishForItemRoles(String itemType, Set<String> roles, Runnable doRepublish) {
    republish(role -> roleContainsItemTypeAndRole(role, itemType, roles), doRepublish);
  }

  @Override
  public void republishForAllItemRoles(String itemType, Runnable doRepublish) {
    republish(role -> roleContainsItemType(role, itemType), doRepublish);
  }

  @VisibleForTesting
  static boolean roleContainsItemTypeAndRole(Role role, String itemType, Set<String> roleNames) {
    for (String roleName : roleNames) {
      // For roleNames {"editor"} and itemType "doc", a role string starting with "editor@doc,"
      // matches. The trailing comma keeps "doc" from matching "docs". An empty roleNames set
      // always returns false.
      if (role.asString().startsWith(roleName + "@" + itemType + ",")) {
        return true;
      }
    }
    return false;
  }

  @VisibleForTesting
  static boolean roleContainsItemType(Role role, String itemType) {
    // Unlike the prefix check above, this matches the pattern anywhere in the string, so
    // "viewer@doc,42" matches itemType "doc" whatever the role name is.
    return role.asString().contains("@" + itemType + ",");
  }
}
