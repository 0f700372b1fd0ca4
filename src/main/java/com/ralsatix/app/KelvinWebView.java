/*
 * WebView that lets the page take over the floating text-selection menu and records whether any
 * JavaScript bridge was added. Floating action modes are wrapped so that each create, prepare or
 * content-rect query asks the page, through a cancelable DOM event, whether it handles the menu;
 * while it does, the native items are cleared. Bridges are recorded except disabled cookie and
 * HTTP interfaces, and that flag gates canIsolateMiniApps.
 */
package com.ralsatix.app;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.webkit.WebViewFeature;

import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.plugin.CapacitorCookies;
import com.getcapacitor.plugin.CapacitorHttp;

public class KelvinWebView extends CapacitorWebView {
    private boolean legacyInterfaceAdded;

    public KelvinWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ActionMode startActionMode(final ActionMode.Callback callback, final int type) {
        // Only floating selection menus are wrapped; other modes pass through unchanged.
        if (type != ActionMode.TYPE_FLOATING) {
            return super.startActionMode(callback, type);
        }

        return super.startActionMode(new ActionMode.Callback2() {
            private boolean owned;
            private int revision;

            // Asks the page whether it takes over the selection menu; stale answers are dropped.
            private void check(final ActionMode mode) {
                // Each check gets a new revision, so only the reply to the latest check is used,
                // and none after destroy.
                final int current = ++revision;
                // dispatchEvent returns false when a listener calls preventDefault, so the
                // expression is true when the page claims the menu.
                evaluateJavascript(
                    "!window.dispatchEvent(" +
                        "new Event('kelvin:message-edit-menu',{cancelable:true}))",
                    value -> {
                        if (current != revision) return;
                        // The result arrives as a JSON string, so only the text true counts as
                        // claimed.
                        final boolean next = "true".equals(value);
                        if (owned != next) {
                            owned = next;
                            // Invalidating reruns onPrepareActionMode, which clears the menu;
                            // since it happens only on a change, the recheck there cannot loop.
                            mode.invalidate();
                        }
                    }
                );
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                final boolean visible = callback.onCreateActionMode(mode, menu);
                if (visible) check(mode);
                return visible;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                final boolean shown = callback.onPrepareActionMode(mode, menu);
                check(mode);
                if (owned) menu.clear();
                // Returning true tells the system the menu changed, which is needed after clearing
                // it.
                return owned || shown;
            }

            @Override
            public void onGetContentRect(
                final ActionMode mode,
                final View view,
                final Rect outRect
            ) {
                if (callback instanceof ActionMode.Callback2) {
                    ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
                } else {
                    super.onGetContentRect(mode, view, outRect);
                }
                // Rechecks whenever the selection's position is queried.
                check(mode);
            }

            @Override
            public boolean onActionItemClicked(
                final ActionMode mode,
                final MenuItem item
            ) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                // Drops any answer still on its way for this mode.
                revision += 1;
                callback.onDestroyActionMode(mode);
            }
        }, type);
    }

    @Override
    public void addJavascriptInterface(final Object object, final String name) {
        if ("CapacitorCookiesAndroidInterface".equals(name) && object instanceof CapacitorCookies) {
            // Disabled cookie and HTTP bridges are not added at all, so they leave the flag unset.
            if (!((CapacitorCookies) object).isEnabled()) return;
        }
        if ("CapacitorHttpAndroidInterface".equals(name) && object instanceof CapacitorHttp) {
            if (!((CapacitorHttp) object).isEnabled()) return;
        }
        legacyInterfaceAdded = true;
        super.addJavascriptInterface(object, name);
    }

    public boolean canIsolateMiniApps(final boolean cookiesEnabled) {
        return !legacyInterfaceAdded &&
            !cookiesEnabled &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ;
    }

    public boolean hasLegacyJavascriptInterface() {
        return legacyInterfaceAdded;
    }
}
