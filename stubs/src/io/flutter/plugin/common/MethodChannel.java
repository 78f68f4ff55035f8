// Stand-in for the Flutter engine's MethodChannel: handlers are kept by channel name, and invoke
// delivers a call as the engine would from Dart.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MethodChannel {
  private static final Map<String, MethodCallHandler> HANDLERS = new ConcurrentHashMap<>();
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) HANDLERS.remove(name); else HANDLERS.put(name, handler);
  }

  public static void invoke(String name, MethodCall call, Result result) {
    HANDLERS.get(name).onMethodCall(call, result);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void notImplemented();
  }
}
