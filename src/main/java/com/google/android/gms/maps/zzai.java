/*
 * Delays creation of a map view delegate until a delegate-created listener is supplied, and queues
 * map-ready callbacks that arrive earlier. Context, container and options all come from the
 * constructor, so setting the listener through a is the only trigger. After creation, the queued
 * callbacks are forwarded to the delegate and the list is cleared.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.RemoteException;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.zzcc;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

@VisibleForTesting
final class zzai extends DeferredLifecycleHelper {
    private final Context zzc;
    protected com.google.android.gms.dynamic.OnDelegateCreatedListener a;
    @Nullable
    private final GoogleMapOptions zzd;
    private final List zze = new ArrayList();
    private final ViewGroup zzb;

    @VisibleForTesting
    zzai(ViewGroup container, Context context, @Nullable GoogleMapOptions googleMapOptions) {
        this.zzb = container;
        this.zzc = context;
        this.zzd = googleMapOptions;
    }

    @Override
    protected final void a(com.google.android.gms.dynamic.OnDelegateCreatedListener delegateCreatedListener){
        this.a = delegateCreatedListener;
        zzb();
    }

    public final void zza(OnMapReadyCallback onMapReadyCallback){
        if (this.getDelegate() != null){
            zzah mapDelegate = (zzah)this.getDelegate();
            mapDelegate.getMapAsync(onMapReadyCallback);
            return;
        }
        this.zze.add(onMapReadyCallback);
    }

    public final void zzb(){
        // Only the listener is checked, since the constructor always sets the context. Once a
        // delegate exists, later calls do nothing.
        if (this.a != null && this.getDelegate() == null){
            try{
                MapsInitializer.initialize(zzc);
                IMapViewDelegate delegate = zzcc.zza(zzc, null).zzg(ObjectWrapper.wrap(zzc), zzd);
                // A null delegate leaves everything unchanged, including queued callbacks, so a
                // later call can retry.
                if(delegate == null){
                    // do nothing
                }else {
                    this.a.onDelegateCreated(new zzah(zzb,delegate));
                    for(Object pendingCallback : zze){
                        OnMapReadyCallback onMapReadyCallback = (OnMapReadyCallback) pendingCallback;
                        // Relies on the listener call above having stored the new delegate.
                        zzah mapDelegate = (zzah) this.getDelegate();
                        mapDelegate.getMapAsync(onMapReadyCallback);
                    }
                    zze.clear();
                }
            }catch (RemoteException remoteException){
                throw new RuntimeRemoteException(remoteException);
            }catch (GooglePlayServicesNotAvailableException e){
                // do nothing
            }
        }
    }
}
