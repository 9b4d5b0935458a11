/*
 * Creates engine handles that share one loader and keeps every handle it makes. The constructor
 * initializes the shared loader from StringPreference.instance() unless that loader is already
 * initialized. createEngine unpacks its options and builds the first engine from scratch. It
 * spawns each later engine from the first one's native side, then records the new handle and
 * registers an EngineListener on it. The size of the engines list decides which of the two paths a
 * call takes.
 */
package ads.engine;

import host.ObserverHost;

import dart.DartEntrypoint;

import project.DartProject;

import loader.EngineState;

import channels.ChannelMessenger;

import prefs.StringPreference;

import android.content.Context;

import io.flutter.plugin.platform.r_2;

import java.util.ArrayList;
import java.util.List;

public final class EngineFactory {
    /**
     * Every engine created here, in creation order; element 0 is the parent that all later engines
     * are spawned from.
     */
    public final ArrayList engines;

    public EngineFactory(ObserverHost context, String[] args) {
        ArrayList arrayList = new ArrayList();
        this.engines = arrayList;
        EngineState flutterLoader = (EngineState) StringPreference.instance().loader;
        // Returning here keeps a second factory from initializing the shared loader again.
        if (flutterLoader.initialized) {
            return;
        }
        flutterLoader.startInitialization(context.getApplicationContext());
        flutterLoader.ensureInitialized(context.getApplicationContext(), args);
    }

    public final EngineHandle createEngine(RtbAdLoader factoryOptions) {
        Context context = (Context) factoryOptions.delegate;
        DartEntrypoint entrypoint = (DartEntrypoint) factoryOptions.payload;
        String initialRoute = (String) factoryOptions.mediaRequest;
        List list = (List) factoryOptions.clock;
        r_2 platformViews = new r_2();
        boolean delegateMode = factoryOptions.delegateMode;
        boolean rtbEnabled = factoryOptions.rtbEnabled;
        EngineHandle engine = null;
        // Without an explicit entrypoint, the function main in the loader project's bundle path is
        // used, which requires the loader to be initialized first.
        if (entrypoint == null) {
            EngineState flutterLoader = (EngineState) StringPreference.instance().loader;
            if (!flutterLoader.initialized) {
                throw new AssertionError("DartEntrypoints can only be created once a FlutterEngine is created.");
            }
            entrypoint = new DartEntrypoint((String) ((DartProject) flutterLoader.project).bundlePath, "main");
        }
        ArrayList arrayList = this.engines;
        if (arrayList.size() == 0) {
            EngineHandle flutterEngine = new EngineHandle(context, null, platformViews, null, delegateMode, rtbEnabled);
            // The initial route is sent over the navigation channel before the Dart entrypoint is
            // executed.
            if (initialRoute != null) {
                ((ChannelMessenger) flutterEngine.navigationChannel.channel).invokeMethod("setInitialRoute", initialRoute, null);
            }
            flutterEngine.dartExecutor.executeDartEntrypoint(entrypoint, list);
            engine = flutterEngine;
        } else {
            EngineHandle flutterEngine2 = (EngineHandle) arrayList.get(0);
            // Spawning requires the first engine's native side to be attached; otherwise creation
            // fails with IllegalStateException.
            if (!flutterEngine2.flutterJni.isAttached()) {
                throw new IllegalStateException("Spawn can only be called on a fully constructed FlutterEngine");
            }
            EngineHandle spawned = new EngineHandle(context, flutterEngine2.flutterJni.spawn(entrypoint.functionName, entrypoint.libraryPath, initialRoute, list, EngineHandle.engineId), platformViews, null, delegateMode, rtbEnabled);
            engine = spawned;
        }
        // Both paths end here, so spawned engines are added as well, but only the first remains
        // the spawn parent.
        arrayList.add(engine);
        engine.engineListeners.add(new EngineListener(this, engine));
        return engine;
    }
}
