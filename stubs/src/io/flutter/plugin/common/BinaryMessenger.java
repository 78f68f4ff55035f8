// Stand-in for the Flutter engine's BinaryMessenger: channels are reached through MethodChannel and
// EventChannel, so it carries nothing.
package io.flutter.plugin.common;

public interface BinaryMessenger {}
