/*
 * Stand-in for the Flutter embedding's FlutterActivity, which is not to be had here: an Activity
 * whose onCreate creates a FlutterEngine and hands it to configureFlutterEngine, as the real one
 * does, so that a subclass registers its method channels before the Dart side calls them.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine made in onCreate; the Dart side reaches the channels through its messenger. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
