// Stand-in for the Flutter engine's FlutterActivity: a plain Activity that registers no plugins.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {}
