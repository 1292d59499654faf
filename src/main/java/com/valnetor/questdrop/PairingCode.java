/*
 * Splits a pairing code of the form CAPTURES1:id:token into a 32-hex-digit id and a 64-hex-digit
 * token, and throws IllegalArgumentException for null or any other shape.
 */
package com.valnetor.questdrop;

final class PairingCode {
  final String id;
  final String token;

  PairingCode(String value) {
    if (value == null || !value.matches("CAPTURES1:[a-f0-9]{32}:[a-f0-9]{64}")) throw new IllegalArgumentException("Not a CaptureHop pairing code");
    String[] parts = value.split(":", 3);
    id = parts[1];
    token = parts[2];
  }
}
