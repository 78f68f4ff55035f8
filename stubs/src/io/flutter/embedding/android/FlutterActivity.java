// Stand-in for the Flutter engine's FlutterActivity: a plain Activity that makes an engine in
// onCreate and hands it to configureFlutterEngine, as the engine's activity does; it registers no
// plugins.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureFlutterEngine(new FlutterEngine());
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}
}
