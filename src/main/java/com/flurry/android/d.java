/*
 * Runnable that, when run, calls two agent routines with the stored context and passes the stored
 * restart flag to the second one.
 */
package com.flurry.android;

import android.content.Context;

final class d implements Runnable {
    private FlurryAgent c;
    private Context a;
    private boolean b;

    d(final FlurryAgent agent, final Context context, final boolean forceRestart) {
        this.c = agent;
        this.a = context;
        this.b = forceRestart;
    }

    @Override
    public final void run() {
        // The first routine runs only while the agent's u_2 flag is false, while the second one
        // runs on every call.
        if (!this.c.u_2) {
            FlurryAgent.access$1200(this.c, this.a);
        }

        FlurryAgent.access$1400(this.c, this.a, this.b);
    }
}
