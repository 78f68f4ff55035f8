// Stand-in for the Flutter engine's DartExecutor: it only gives the messenger of the engine.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  private final BinaryMessenger binaryMessenger = new BinaryMessenger() {};

  public BinaryMessenger getBinaryMessenger() { return binaryMessenger; }
}
