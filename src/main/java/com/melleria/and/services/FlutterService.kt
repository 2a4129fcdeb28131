/*
 * Runs named Flutter engines that are shared across screens, and connects each engine's routing
 * method channel to the current activity. preloadEngine creates, starts and caches an engine once
 * per name, and getEngine returns that engine or builds it on first use. launchChannel answers
 * Dart calls with session data, string resources or native actions such as closing the screen or
 * opening a deeplink, contest or profile. callChannel sends calls the other way.
 */
package com.melleria.and.services

import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.melleria.and.R
import com.melleria.and.common.YonServiceProvider
import com.melleria.and.io.SessionManager
import com.melleria.and.models.Contest
import com.melleria.and.ui.home.fragments.ProfileFragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterMain
import kotlin.collections.mapOf

class FlutterService(private val activity: FragmentActivity, private val provider: YonServiceProvider) {
  companion object {
    private const val TAG = "FlutterService"
    /**
     * Keyed by engine name and held in the companion, so engines live for the whole process and
     * every FlutterService instance shares them.
     */
    private val engines = HashMap<String, FlutterEngine>()
    /** The service whose handler each engine's routing channel holds. */
    private val channelOwners = HashMap<FlutterEngine, FlutterService>()
    private const val CHANNEL_NAME = "com.melleria.yesorno/routing"
  }

  /**
   * The first call for a name decides the engine; later calls return it unchanged and ignore
   * entryPoint and initialRoute.
   */
  fun preloadEngine(name: String, entryPoint: String? = null, initialRoute: String? = null): FlutterEngine {
    if (engines.containsKey(name)) return engines[name]!!

    // The application context, since the engine outlives this activity.
    val engine = FlutterEngine(activity.applicationContext)
    // The route is set before the Dart entrypoint runs, because Flutter reads the initial route
    // only when it starts.
    if (initialRoute != null) {
        engine.navigationChannel.setInitialRoute(initialRoute)
    }
    if (entryPoint != null) {
      engine.dartExecutor.executeDartEntrypoint(
        DartExecutor.DartEntrypoint(
          FlutterMain.findAppBundlePath(),
          entryPoint
        )
      )
    } else {
      engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
    }

    // Also stored in Flutter's engine cache under the same name, so Flutter views can attach to it
    // by that id.
    FlutterEngineCache.getInstance().put(name, engine)
    engines[name] = engine

    Log.i(TAG, "Flutter engine $name preloaded")

    return engine
  }

  fun getEngine(name: String, entryPoint: String? = null): FlutterEngine {
    if (engines.containsKey(name)) {
      return engines[name] ?: this.preloadEngine(name, entryPoint)
    }

    return this.preloadEngine(name, entryPoint)
  }

  /**
   * Each call replaces the engine's handler with one bound to this activity and provider, and
   * registers one more destroy observer.
   */
  fun launchChannel(engine: FlutterEngine) {
    val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
    channelOwners[engine] = this
    // The handler holds this activity: it goes when the activity is destroyed, unless another
    // screen has set its own on the engine since.
    activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_DESTROY && channelOwners[engine] === this) {
        channel.setMethodCallHandler(null)
        channelOwners.remove(engine)
      }
    })

    channel.setMethodCallHandler { call, result ->
      Log.d(TAG, "execute channel method ${call.method} with args ${call.arguments}")

      when (call.method) {
        "getEnvironment" -> {
          var userId = SessionManager.getInstance().userId
          // userId comes from the session and may be null; apiBaseUrl here gets "app/" appended,
          // unlike the value from getApiBaseUrl.
          result.success(mapOf(
            "flavor" to "prod",
            "debug" to false,
            "projectId" to activity.applicationContext.getString(R.string.project_id),
            "apiBaseUrl" to activity.applicationContext.getString(R.string.yon_api_base_url) + "app/",
            "userId" to userId
          ))
        }
        "getProjectId" -> {
          result.success(activity.applicationContext.getString(R.string.project_id))
        }
        "getApiBaseUrl" -> {
          result.success(activity.applicationContext.getString(R.string.yon_api_base_url))
        }
        "getFlavor" -> {
          result.success("prod")
        }
        "getUserId" -> {
          result.success(SessionManager.getInstance().userId)
        }
        "isDebug" -> {
          result.success(false)
        }
        "screenDidClose" -> {
          // finish is posted to the UI thread, and the reply below is sent right away without
          // waiting for it.
          activity.runOnUiThread {
            activity.finish()
          }
          result.success(null)
        }
        "runDeeplink" -> {
          // A missing url is passed on as an empty string.
          val url = (call.argument<String>("url")) ?: ""
          provider.deeplinkService.handle(url, "flutter")
          result.success(null)
        }
        "feedContest" -> {
          @Suppress("UNCHECKED_CAST")
          val data = call.argument<Map<Any?, Any?>>("raw")
          // contestId may stay null, while a missing name or token falls back to a fixed
          // placeholder.
          val contestId = data?.get("contestId")?.toString()
          val name = data?.get("name")?.toString() ?: "Titre"
          val token = data?.get("token")?.toString() ?: "Token"
          provider.actionService.displayContest(Contest(contestId, name, token))
          result.success(null)
        }
        "profile" -> {
          @Suppress("UNCHECKED_CAST")
          val data = call.argument<Map<Any?, Any?>>("raw")
          val profileUserId = data?.get("userId")?.toString()

          ProfileFragment.newInstance(profileUserId).show(activity.supportFragmentManager, "profile");
          result.success(null)
        }
        else -> {
          // Unknown methods reply notImplemented, which the Dart side sees as a missing plugin.
          result.notImplemented()
        }
      }
    }
  }

  /**
   * Returns true once the call is sent, not once Dart has handled it. No result callback is given,
   * so Dart's reply is dropped, and false only means invokeMethod threw.
   */
  fun callChannel(engine: FlutterEngine, method: String, arguments: Any?): Boolean {
    try {
      MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME).invokeMethod(method, arguments)
      return true
    } catch (error: Exception) {
      Log.w(TAG, "Flutter engine channel error $error", error)
      return false
    }
  }
}
