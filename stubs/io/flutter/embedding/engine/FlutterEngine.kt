/*
 * Stand-in for the Flutter embedding's FlutterEngine and its DartExecutor: no Dart code runs here.
 * The executor's messenger joins the channels that Android sets up to the Dart side, which the
 * example and the tests play.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
