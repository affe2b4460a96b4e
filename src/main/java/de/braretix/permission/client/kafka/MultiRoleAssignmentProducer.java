/*
 * Publishes role replacements, each role mapped to the roles that replace it, and republishes
 * roles chosen by a predicate, by item type or by role names through a caller's runnable.
 */
package de.braretix.permission.client.kafka;

import de.braretix.permission.client.model.Role;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public interface MultiRoleAssignmentProducer {
  WaitForOffsets publishRoleReplacements(Map<Role, List<Role>> roleReplacements);

  void republish(Predicate<Role> rolePredicate, Runnable doRepublish);

  void republishForItemRoles(String itemType, Set<String> roles, Runnable doRepublish);

  void republishForAllItemRoles(String itemType, Runnable doRepublish);
}
