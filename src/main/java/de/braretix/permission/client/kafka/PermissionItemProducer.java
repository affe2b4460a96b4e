/*
 * Publishes an item with an optional parent and parameters, or its deletion, returning a
 * WaitForOffsets; republish filters by item type.
 */
package de.braretix.permission.client.kafka;

import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public interface PermissionItemProducer {
  WaitForOffsets publishDeletedItem(String itemId);

  void republish(Predicate<String> itemTypePredicate, Runnable doRepublish);

  WaitForOffsets publishItem(String itemId, Optional<String> parent, @Nullable String... params);
}
