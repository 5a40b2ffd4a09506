package app.topics;

import adtopics.ManagerTopicsApi;
import adtopics.TopicRequest;
import adtopics.TopicsApi;

import android.adservices.topics.TopicsManager;
import android.content.Context;
import android.os.Build;

import future.TopicsFuture;

import bridge.FutureBridge;

import extensions.ExtensionLevels;

import tasks.ModuleSelection;

import dispatch.IoDispatchers;

import calls.TopicsCoroutine;

/**
 * Wraps a topics backend and exposes its lookup as a future.
 */
public final class TopicsSource {

   /**
    * Backend chosen by create(); getTopics() runs its lookup off the caller's thread.
    */
   public final TopicsApi source;

   public TopicsSource(TopicsApi source) {
      this.source = source;
   }

   /**
    * Returns a source backed by the ad services extension level of this device
    * (level 4, or 5 and above), or null when neither is available.
    */
   public static final TopicsSource create(Context context) {
      TopicsApi source = null;
      int v = Build.VERSION.SDK_INT >= 30
         ? ExtensionLevels.INSTANCE.extensionVersion()
         : 0;
      // Extension level 5 and above passes 1 to ManagerTopicsApi and level 4 passes 0; any lower
      // level, or any SDK below 30, leaves source null.
      if (v >= 5) {
         TopicsManager manager = context.getSystemService(TopicsManager.class);
         source = new ManagerTopicsApi(manager, 1);
      } else if (v == 4) {
         TopicsManager manager = context.getSystemService(TopicsManager.class);
         source = new ManagerTopicsApi(manager, 0);
      }

      // Callers must handle null, which means the device has no usable topics backend.
      return source != null ? new TopicsSource(source) : null;
   }

   public TopicsFuture getTopics(TopicRequest request) {
      // The coroutine runs on the IO dispatcher.
      return FutureBridge.asFuture(ModuleSelection.async(ModuleSelection.scopeOf(IoDispatchers.io), new TopicsCoroutine(this, request, null, 1)));
   }

}
