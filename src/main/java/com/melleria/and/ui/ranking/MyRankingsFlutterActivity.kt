/*
 * A Flutter activity whose Dart side starts from the function myContestsMain.
 */
package com.melleria.and.ui.ranking

import com.melleria.and.common.YonFlutterActivity

class MyRankingsFlutterActivity : YonFlutterActivity() {
    override fun getDartEntrypointFunctionName(): String {
        return "myContestsMain"
    }
}
