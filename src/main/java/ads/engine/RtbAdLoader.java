/*
 * Bundles six untyped fields whose meaning depends on the constructor used, and builds two
 * separate behaviours on them. b_3 obtains an adapter by name from the wp held in delegate. It
 * then either writes a failure into its result or builds a signal that is scheduled, handed to the
 * adapter, or completed at once, and returns that result. The clock methods route between a fixed
 * delegate and a second clock that attachSource or attachClock installs in the clock field. Writes
 * go to the attached clock first and then to the delegate, getMediaTime and j prefer the attached
 * clock, and the other reads choose by delegateMode.
 */
package ads.engine;

import clocks.BeaconClock;

import delegates.ClockDelegate;

import settings.AdsSettings;

import logging.AdLog;

import config.AdRequestConfig;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.gms.internal.ads.FF;
import com.google.android.gms.internal.ads.PD;
import com.google.android.gms.internal.ads.Wa;
import com.google.android.gms.internal.ads.co;
import com.google.android.gms.internal.ads.f6_2;
import com.google.android.gms.internal.ads.gE;
import com.google.android.gms.internal.ads.io_2;
import com.google.android.gms.internal.ads.jd;
import com.google.android.gms.internal.ads.kw;
import com.google.android.gms.internal.ads.lE;
import com.google.android.gms.internal.ads.lF;
import com.google.android.gms.internal.ads.md;
import com.google.android.gms.internal.ads.q7_2;
import com.google.android.gms.internal.ads.tl;
import com.google.android.gms.internal.ads.u7_2;
import com.google.android.gms.internal.ads.vp;
import com.google.android.gms.internal.ads.wp;

import futures.AdDebugSettings;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import host.ObserverHost;

import org.json.JSONException;
import org.json.JSONObject;

import timing.MediaTime;

import time.TimeSource;

import player.MediaClock;
import player.MediaRenderer;
import player.RendererException;
import player.RendererSource;

import runtime.AdServices;

import sink.ClockSink;

import wrap.ObjectHolder;

// The fields serve several roles; what each holds depends on the constructor used.
public final class RtbAdLoader implements kw, lE, MediaClock {
    /**
     * Set once per constructor to a Context's application context, an ObserverHost, a new
     * ClockDelegate, a new BeaconClock, or the wp source; each method casts it to the type it
     * expects, so a method called on an instance built for another role can throw
     * ClassCastException.
     */
    public final Object delegate;
    /**
     * Holds the adapter name for b_3, and is overwritten with the attached source or renderer by
     * attachSource and attachClock.
     */
    public Object mediaRequest;
    /**
     * Holds TimeSource.DEFAULT, the list for b_3, or, once attached, the renderer's clock; in the
     * other constructors it starts null, meaning no clock is attached.
     */
    public Object clock;
    public Object payload;
    /**
     * When true, b_4, getPosition, hasSkippedSilence and i answer from the delegate side instead
     * of the attached clock; in b_3 it decides whether the adapter is called or the signal is
     * completed at once.
     */
    public boolean delegateMode;
    /**
     * In this class only b_3 reads it, where it decides whether the adapter cache may be used.
     */
    public boolean rtbEnabled;

    /**
     * Keeps the application context rather than the given one, and stores the config in payload
     * and TimeSource.DEFAULT in clock.
     */
    public RtbAdLoader(Context context, AdRequestConfig engineState) {
        this.delegate = context.getApplicationContext();
        this.payload = engineState;
        this.clock = TimeSource.DEFAULT;
    }

    public RtbAdLoader(ObserverHost host) {
        this.delegateMode = true;
        this.rtbEnabled = false;
        this.delegate = host;
    }

    /**
     * Seeds the new ClockDelegate with f6_2.d as its parameters; attachSource later passes those
     * parameters to the first clock it attaches.
     */
    public RtbAdLoader(gE playerEventListener) {
        this.payload = playerEventListener;
        ClockDelegate forwarder = new ClockDelegate();
        forwarder.parameters = f6_2.d;
        this.delegate = forwarder;
        this.delegateMode = true;
    }

    /**
     * Wraps the given clock in a BeaconClock, whose mediaTime attachClock later copies into the
     * first renderer clock it attaches.
     */
    public RtbAdLoader(RendererSource renderersFactory, TimeSource clock) {
        this.payload = renderersFactory;
        this.delegate = new BeaconClock(clock);
        this.delegateMode = true;
    }

    /**
     * Stores the inputs for b_3 exactly as given; list must hold a Bundle at index 0 when b_3
     * calls the adapter directly.
     */
    public RtbAdLoader(wp source, String adapterName, List list, Bundle bundle, boolean delegateMode, boolean rtbEnabled) {
        this.delegate = source;
        this.mediaRequest = adapterName;
        this.clock = list;
        this.payload = bundle;
        this.delegateMode = delegateMode;
        this.rtbEnabled = rtbEnabled;
    }

    @Override
    public AdDebugSettings b_3() {
        wp source = (wp) this.delegate;
        String adapterName = (String) this.mediaRequest;
        List list = (List) this.clock;
        Bundle bundle = (Bundle) this.payload;
        boolean delegateMode = this.delegateMode;
        boolean rtbEnabled = this.rtbEnabled;
        md result = new md();
        Wa adapter = null;
        // Only RTB requests with flag G1 off go through the adapter cache in source.f; every other
        // case asks source.g directly.
        if (rtbEnabled) {
            q7_2 flag = u7_2.G1;
            AdsSettings adsSettings = AdsSettings.instance;
            if (!((Boolean) adsSettings.flags.get(flag)).booleanValue()) {
                co adapterCache = source.f;
                adapterCache.getClass();
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
                    Wa created = adapterCache.b.a(adapterName);
                    adapterCache.a.put(adapterName, created);
                } catch (RemoteException e) {
                    AdLog.warn("Couldn't create RTB adapter : ", e);
                }
                // The adapter is read back from the cache even when creation threw, so an adapter
                // stored earlier under the same name is still used in that case.
                ConcurrentHashMap cachedAdapters = source.f.a;
                if (cachedAdapters.containsKey(adapterName)) {
                    adapter = (Wa) cachedAdapters.get(adapterName);
                }
            } else {
                try {
                    if (false) {
                        throw (RemoteException) null;
                    }
                    adapter = source.g.a(adapterName);
                } catch (RemoteException e) {
                    AdLog.warn("Couldn't create RTB adapter : ", e);
                }
            }
        } else {
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                adapter = source.g.a(adapterName);
            } catch (RemoteException e) {
                AdLog.warn("Couldn't create RTB adapter : ", e);
            }
        }
        // With no adapter and flag w1 on, a JSON object holding the adapter name, an error text
        // and, when C1 is on, error code 1 is written into result under the io_2 class lock; a
        // JSONException leaves result without it.
        if (adapter == null) {
            q7_2 flag = u7_2.w1;
            AdsSettings adsSettings = AdsSettings.instance;
            if (!((Boolean) adsSettings.flags.get(flag)).booleanValue()) {
                throw null;
            }
            int ignored = io_2.w;
            synchronized (io_2.class) {
                JSONObject error = new JSONObject();
                try {
                    error.put("name", adapterName);
                    error.put("signal_error", "Adapter failed to instantiate");
                    if (((Boolean) adsSettings.flags.get(u7_2.C1)).booleanValue()) {
                        error.put("signal_error_code", 1);
                    }
                    result.b(error);
                } catch (JSONException unused) {
                }
            }
        } else {
            AdServices.instance.clock.getClass();
            // The signal records SystemClock.elapsedRealtime, the milliseconds since boot, at the
            // moment it is created.
            io_2 signal = new io_2(adapterName, adapter, result, SystemClock.elapsedRealtime());
            q7_2 flag = u7_2.B1;
            AdsSettings adsSettings = AdsSettings.instance;
            // When B1 is on, a tl wrapping the signal is scheduled on source.b after the u1 flag's
            // number of milliseconds, in addition to whichever path below runs.
            if (((Boolean) adsSettings.flags.get(flag)).booleanValue()) {
                source.b.schedule(new tl(6, signal), ((Long) adsSettings.flags.get(u7_2.u1)).longValue(), TimeUnit.MILLISECONDS);
            }
            if (delegateMode) {
                q7_2 delegateFlag = u7_2.I1;
                // With I1 on, the adapter call is wrapped in a vp and passed to source.a;
                // otherwise x2 runs on the calling thread with a holder around source.d and the
                // first list element as a Bundle, which throws if the list is empty or that
                // element is not a Bundle.
                if (((Boolean) adsSettings.flags.get(delegateFlag)).booleanValue()) {
                    ((jd) source.a).a(new vp(source, adapter, bundle, list, signal, result));
                } else {
                    ObjectHolder contextHolder = new ObjectHolder(source.d);
                    Bundle bundle2 = (Bundle) list.get(0);
                    adapter.x2(contextHolder, source.j, bundle, bundle2, source.e.e, signal);
                }
            } else {
                // Without delegateMode the adapter is never called; the signal's e object goes to
                // signal.d.b at once, with code 0 added when C1 is on, and setting v keeps a
                // signal already marked done from being passed on again.
                synchronized (signal) {
                    if (!signal.v) {
                        try {
                            q7_2 codeFlag = u7_2.C1;
                            if (((Boolean) adsSettings.flags.get(codeFlag)).booleanValue()) {
                                signal.e.put("signal_error_code", 0);
                            }
                        } catch (JSONException unused) {
                        }
                        signal.d.b(signal.e);
                        signal.v = true;
                    }
                }
            }
        }
        // result is returned whether or not anything has been written to it yet.
        return result;
    }

    @Override
    public final void a(f6_2 parameters) {
        lE forwarder = (lE) this.clock;
        if (forwarder != null) {
            forwarder.a(parameters);
            parameters = ((lE) this.clock).j();
        }
        ((ClockDelegate) this.delegate).a(parameters);
    }

    @Override
    public final long b_4() {
        if (this.delegateMode) {
            return ((ClockDelegate) this.delegate).b_4();
        }
        lE forwarder = (lE) this.clock;
        // Without delegateMode, a missing attached clock makes this throw NullPointerException.
        forwarder.getClass();
        return forwarder.b_4();
    }

    @Override
    public final long getPosition() {
        if (this.delegateMode) {
            // Reads a BeaconClock here, whereas b_4 reads a ClockDelegate, so each method expects
            // the delegate that its own constructor sets up.
            return ((BeaconClock) this.delegate).getPosition();
        }
        MediaClock mediaClock = (MediaClock) this.clock;
        mediaClock.getClass();
        return mediaClock.getPosition();
    }

    @Override
    public final void setMediaTime(MediaTime mediaTime) {
        // Mirrors a: the attached clock gets the time first, and the delegate then gets the time
        // read back from that clock.
        MediaClock mediaClock = (MediaClock) this.clock;
        if (mediaClock != null) {
            mediaClock.setMediaTime(mediaTime);
            mediaTime = ((MediaClock) this.clock).getMediaTime();
        }
        ((BeaconClock) this.delegate).setMediaTime(mediaTime);
    }

    @Override
    public final boolean hasSkippedSilence() {
        // In delegate mode, silence is never reported as skipped.
        if (this.delegateMode) {
            ((BeaconClock) this.delegate).getClass();
            return false;
        }
        MediaClock mediaClock = (MediaClock) this.clock;
        mediaClock.getClass();
        return mediaClock.hasSkippedSilence();
    }

    @Override
    public final MediaTime getMediaTime() {
        // The attached clock wins regardless of delegateMode; only without one is the
        // BeaconClock's stored mediaTime returned.
        MediaClock mediaClock = (MediaClock) this.clock;
        if (mediaClock != null) {
            return mediaClock.getMediaTime();
        }
        return (MediaTime) ((BeaconClock) this.delegate).mediaTime;
    }

    public final void attachSource(FF source) {
        try {
            // A source that offers no clock is ignored, and attaching the clock already held
            // changes nothing, so repeated calls have no effect.
            lE sourceClock = source.h0();
            if (sourceClock == null) {
                return;
            }
            lE currentClock = (lE) this.clock;
            if (sourceClock == currentClock) {
                return;
            }
            // A second, different clock is rejected with a PD carrying codes 2 and 1000 while one
            // is attached.
            if (currentClock != null) {
                throw new PD(2, new IllegalStateException("Multiple renderer media clocks enabled."), 1000);
            }
            // The clock and its source are stored, then the ClockDelegate's current parameters are
            // passed to the new clock through its a method.
            this.clock = sourceClock;
            this.mediaRequest = source;
            ((lF) sourceClock).a((f6_2) ((ClockDelegate) this.delegate).parameters);
        } catch (Throwable th) {
            // Writing throw rethrow(th) lets the compiler treat this path as ending, while the
            // original throwable, checked or not, propagates unchanged.
            throw rethrow(th);
        }
    }

    /**
     * Follows the same rules as attachSource: a null or already-held clock changes nothing, and a
     * different one while another is attached throws RendererException; a newly attached clock is
     * given the BeaconClock's current mediaTime.
     */
    public final void attachClock(MediaRenderer renderer) {
        try {
            MediaClock rendererClock = renderer.getMediaClock();
            if (rendererClock == null) {
                return;
            }
            MediaClock currentClock = (MediaClock) this.clock;
            if (rendererClock == currentClock) {
                return;
            }
            if (currentClock != null) {
                throw new RendererException(2, new IllegalStateException("Multiple renderer media clocks enabled."), 1000);
            }
            this.clock = rendererClock;
            this.mediaRequest = renderer;
            ((ClockSink) rendererClock).setMediaTime((MediaTime) ((BeaconClock) this.delegate).mediaTime);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final boolean i() {
        // In delegate mode this always answers false without consulting any clock.
        if (this.delegateMode) {
            return false;
        }
        lE forwarder = (lE) this.clock;
        forwarder.getClass();
        return forwarder.i();
    }

    @Override
    public final f6_2 j() {
        lE forwarder = (lE) this.clock;
        // Prefers the attached clock's value and falls back to the ClockDelegate's stored
        // parameters.
        return forwarder != null ? forwarder.j() : (f6_2) ((ClockDelegate) this.delegate).parameters;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
