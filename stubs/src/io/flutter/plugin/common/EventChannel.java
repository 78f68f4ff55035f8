// Stand-in for the Flutter engine's EventChannel: stream handlers are kept by channel name, and
// listen/cancel subscribe a sink as the engine would for Dart.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EventChannel {
  private static final Map<String, StreamHandler> HANDLERS = new ConcurrentHashMap<>();
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) HANDLERS.remove(name); else HANDLERS.put(name, handler);
  }

  public static void listen(String name, EventSink sink) {
    HANDLERS.get(name).onListen(null, sink);
  }

  public static void cancel(String name) {
    HANDLERS.get(name).onCancel(null);
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);
  }
}
