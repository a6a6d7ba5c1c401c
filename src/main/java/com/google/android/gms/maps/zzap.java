/*
 * Delays creation of a Street View panorama fragment delegate until both a host activity and a
 * delegate-created listener are set, and queues panorama-ready callbacks that arrive before that.
 * access$1100 supplies the activity and a supplies the listener. Both call zzc, so the second of
 * them triggers creation. Queued callbacks are then forwarded to the new delegate in arrival
 * order, and the queue is cleared.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.os.RemoteException;

import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;
import com.google.android.gms.maps.internal.zzcc;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

@VisibleForTesting
final class zzap extends DeferredLifecycleHelper {
    Activity zzc;
    protected com.google.android.gms.dynamic.OnDelegateCreatedListener a;
    private final Fragment zzb;
    /**
     * Panorama-ready callbacks waiting for a delegate.
     */
    private final List zzd;

    // Sets the host activity and tries to create the delegate.
    static void access$1100(zzap helper, Activity activity) {
        helper.zzc = activity;
        helper.zzc();
    }

    @VisibleForTesting
    zzap(Fragment fragment) {
        this.zzd = new ArrayList();
        this.zzb = fragment;
    }

    @Override
    protected final void a(com.google.android.gms.dynamic.OnDelegateCreatedListener delegateCreatedListener) {
        this.a = delegateCreatedListener;
        zzc();
    }

    public final void zzb(OnStreetViewPanoramaReadyCallback onStreetViewPanoramaReadyCallback){
        // Once a delegate exists, callbacks bypass the queue and go straight to it.
        if(this.getDelegate() != null){
            zzao panoramaDelegate = (zzao) this.getDelegate();
            panoramaDelegate.getStreetViewPanoramaAsync(onStreetViewPanoramaReadyCallback);
            return;
        }
        this.zzd.add(onStreetViewPanoramaReadyCallback);
    }

    public final void zzc(){
        if(this.zzc != null && this.a != null && this.getDelegate() == null){
            try {
                MapsInitializer.initialize(this.zzc);
                IStreetViewPanoramaFragmentDelegate delegate = zzcc.zza(this.zzc, null).zzh(ObjectWrapper.wrap(this.zzc));
                // The returned delegate is wrapped and handed over without a null check. The loop
                // then reads it back through getDelegate, relying on the listener having stored
                // it.
                this.a.onDelegateCreated(new zzao(this.zzb, delegate));
                for(Object pendingCallback : this.zzd){
                    OnStreetViewPanoramaReadyCallback onStreetViewPanoramaReadyCallback = (OnStreetViewPanoramaReadyCallback) pendingCallback;
                    zzao panoramaDelegate = (zzao) this.getDelegate();
                    panoramaDelegate.getStreetViewPanoramaAsync(onStreetViewPanoramaReadyCallback);
                }
                this.zzd.clear();
            }catch (RemoteException e){
                // Remote failures are rethrown unchecked. If Play services are unavailable, the
                // delegate stays null, callbacks remain queued, and a later zzc call retries.
                throw new RuntimeRemoteException(e);
            }catch(GooglePlayServicesNotAvailableException e){
                //do nothing
            }
        }
    }


}
