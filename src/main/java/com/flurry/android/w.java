/*
 * Vertical layout that shows a clickable header view, with the activity's canvas hook views listed
 * below it only while the expanded flag is set. The constructor fetches the hook views through the
 * activity and lays them out. After that, the toggle method flips the flag and rebuilds the layout
 * from the cached hook list. Every rebuild clears the layout and adds the header first, so the
 * header always stays at the top.
 */
package com.flurry.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout of a header view followed by the canvas hook views.
 */
final class w extends LinearLayout {
    private View a;
    private List b;
    private CatalogActivity d;

    /**
     * Whether or not the layout is collapsed/expanded.
     */
    private boolean c = true;

    public w(final CatalogActivity activity, final Context context) {
        super(context);
        this.b = new ArrayList();
        this.d = activity;
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.TOP);
        this.a = new s(activity, context);
        this.a.setId(10002);
        this.a.setOnClickListener(activity);
        this.a(a(context));
    }

    /**
     * Asks the activity's e helper for views named Flurry_Canvas_Hook_1 to Flurry_Canvas_Hook_3.
     * The id passed is f.b.a, or null when f or f.b is null. Each view that comes back clicks
     * through to the activity.
     */
    final List a(final Context context) {
        List hookNames = new ArrayList();

        for (int i = 1; i <= 3; ++i) {
            hookNames.add("Flurry_Canvas_Hook_" + i);
        }

        v source;
        if (this.d.f == null) {
            source = null;
        } else {
            source = this.d.f.b;
        }

        Long id = source == null ? null : Long.valueOf(source.a);
        List hookViews = this.d.e.a(context, hookNames, id, 1, true);
        for (y hookView : (List<y>) hookViews) {
            hookView.setOnClickListener(this.d);
        }

        return hookViews;
    }

    final void a() {
        this.c = !this.c;
        this.a(null, this.c);
    }

    final void a(List list) {
        this.a(list, this.c);
    }

    /**
     * A null list keeps the cached hook views, which is how the toggle reuses them. Collapsing
     * adds only the header. Each expanded rebuild adds every hook view again and calls a().a with
     * a new f built from type 3, so that call repeats on each toggle to expanded.
     */
    private void a(List list, boolean expanded) {
        this.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        this.addView(this.a, params);
        if (list != null) {
            this.b.clear();
            this.b.addAll(list);
        }

        if (expanded) {
            for (y hookView : (List<y>) this.b) {
                this.addView(hookView, params);
                hookView.a().a(new f((byte) 3, CatalogActivity.access$1400(this.d)));
            }
        }

        this.refreshDrawableState();
    }

    final List b() {
        return this.b;
    }
}
