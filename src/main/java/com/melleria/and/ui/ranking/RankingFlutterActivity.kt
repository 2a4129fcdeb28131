/*
 * A Flutter activity whose Dart side starts from the function rankingsListMain.
 */
package com.melleria.and.ui.ranking

import com.melleria.and.common.YonFlutterActivity

class RankingFlutterActivity : YonFlutterActivity() {
    override fun getDartEntrypointFunctionName(): String {
        return "rankingsListMain"
    }
}
