/*
 * Delays creation of a map fragment delegate until both a host activity and a delegate-created
 * listener are present, and queues map-ready callbacks that arrive before then. The activity
 * (through access$1100) and the listener (through a) may be set in either order. Each setter calls
 * zzc, so whichever comes second triggers creation. Once the delegate is created, queued callbacks
 * are forwarded to it and the queue is emptied.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.os.RemoteException;

import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzcc;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

@VisibleForTesting
final class zzaf extends DeferredLifecycleHelper {
    Activity zzc;
    protected com.google.android.gms.dynamic.OnDelegateCreatedListener a;
    private final Fragment zzb;

    /**
     * Map-ready callbacks received while no delegate exists; zzc drains them.
     */
    private final List zzd;

    // Sets the host activity and tries to create the delegate.
    static void access$1100(zzaf helper, Activity activity) {
        helper.zzc = activity;
        helper.zzc();
    }

    @VisibleForTesting
    zzaf(Fragment fragment) {
        this.zzd = new ArrayList();
        this.zzb = fragment;
    }

    @Override
    protected final void a(com.google.android.gms.dynamic.OnDelegateCreatedListener delegateCreatedListener){
        this.a = delegateCreatedListener;
        zzc();
    }

    public final void zzb(OnMapReadyCallback onMapReadyCallback){
        if (this.getDelegate() != null){
            zzae mapDelegate = (zzae)this.getDelegate();
            mapDelegate.getMapAsync(onMapReadyCallback);
            return;
        }
        this.zzd.add(onMapReadyCallback);
    }

    public final void zzc(){
        // The guard makes repeated calls do nothing once a delegate exists. A failed attempt
        // leaves the delegate null, so a later call retries.
        if(this.zzc != null && this.a != null && this.getDelegate() == null){
            try{
                MapsInitializer.initialize(this.zzc);
                IMapFragmentDelegate delegate = zzcc.zza(this.zzc, null).zzf(ObjectWrapper.wrap(this.zzc));
                if(delegate == null) {
                    return;
                }else{
                    // The loop below reads the delegate back through getDelegate, so it relies on
                    // this listener call having stored it.
                    this.a.onDelegateCreated(new zzae(this.zzb,delegate));
                    for(Object pendingCallback : this.zzd){
                        OnMapReadyCallback onMapReadyCallback = (OnMapReadyCallback)pendingCallback;
                        zzae mapDelegate = (zzae) this.getDelegate();
                        mapDelegate.getMapAsync(onMapReadyCallback);
                    }
                    this.zzd.clear();
                    return;
                }
            }catch (RemoteException remoteException ){
                // Remote failures become unchecked exceptions. Missing Play services are ignored,
                // which leaves queued callbacks in place.
                throw new RuntimeRemoteException(remoteException);
            }catch (GooglePlayServicesNotAvailableException e ){
                return;
            }
        }
        return;
    }

}
