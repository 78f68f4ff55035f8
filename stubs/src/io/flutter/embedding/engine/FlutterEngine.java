// Stand-in for the Flutter engine's FlutterEngine: runs no Dart; it only hands its activity the
// messenger that channels are set on.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() { return dartExecutor; }
}
