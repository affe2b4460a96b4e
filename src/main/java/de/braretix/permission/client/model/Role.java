/*
 * Wraps a role string unchanged; equality, hash code and both accessors all go through that one
 * string, so two Roles made from equal strings are interchangeable as map keys.
 */
package de.braretix.permission.client.model;

import org.jspecify.annotations.Nullable;

/** A role's string, of the form {@code roleName@itemType,itemId}. */
public final class Role {
  private final String _role;

  private Role(String role) {
    _role = role;
  }

  public static Role create(String role) {
    return new Role(role);
  }

  public String asString() {
    return _role;
  }

  @Override
  public String toString() {
    return _role;
  }

  @Override
  public boolean equals(@Nullable Object other) {
    return other instanceof Role role && _role.equals(role._role);
  }

  @Override
  public int hashCode() {
    return _role.hashCode();
  }
}
