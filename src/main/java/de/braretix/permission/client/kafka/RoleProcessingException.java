/*
 * Unchecked wrapper that carries a Jackson JSON processing failure as its cause.
 */
package de.braretix.permission.client.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;

public class RoleProcessingException extends RuntimeException {
  public RoleProcessingException(JsonProcessingException cause) {
    super(cause);
  }
}
