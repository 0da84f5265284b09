package com.raldanex.driver;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Robolectric lists bound services among the started ones; this notes the bind intents, so the host tells them apart. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowBindingContext extends ShadowContextImpl {
    /**
     * Identity set: an intent counts as bound only if this exact object was bound, even when an
     * equal one was started.
     */
    static final Set<Intent> BINDS = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        BINDS.add(service);
        // Noted before the bind itself runs.
        return super.bindService(service, conn, flags);
    }
}
