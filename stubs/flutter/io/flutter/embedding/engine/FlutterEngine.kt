// Stand-in for Flutter's embedding (io.flutter.embedding.engine.FlutterEngine): no Dart VM, only
// the executor's messenger that the platform channels are built on.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
