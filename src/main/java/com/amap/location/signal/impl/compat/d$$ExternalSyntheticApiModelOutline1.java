/*
 * Groups static one-line helpers. Each either constructs one platform object (a resources loader,
 * an inspection exception, or a class loader that searches its own path before its parent) or
 * forwards a single call to one method of a Material view and returns the result unchanged. No
 * helper keeps state, so they can be called in any order, and each simply hands its arguments
 * through.
 */
package com.amap.location.signal.impl.compat;

import android.content.res.loader.ResourcesLoader;
import android.graphics.drawable.Drawable;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;
import android.view.inspector.InspectionCompanion;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;

import dalvik.system.DelegateLastClassLoader;

public final class d$$ExternalSyntheticApiModelOutline1 {
    public static ResourcesLoader m() {
        return new ResourcesLoader();
    }

    public static WindowInsets m(BaseTransientBottomBar.SnackbarBaseLayout snackbarBaseLayout) {
        return snackbarBaseLayout.getRootWindowInsets();
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static InspectionCompanion.UninitializedPropertyMapException m_2() {
        return new InspectionCompanion.UninitializedPropertyMapException();
    }

    /**
     * Creates a loader for the given path that looks up classes there before asking the given
     * parent loader.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static Drawable m(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static void m_3() {
    }

    public static void m$1() {
    }

    /**
     * Passes the view structure and flags straight to the text input layout's own autofill
     * structure method; the m$1 variant below does the same for the virtual structure.
     */
    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }

    /**
     * Switches the platform's default focus highlight on or off for one navigation item.
     */
    public static void m(NavigationBarItemView navigationBarItemView, boolean z) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(z);
    }

    public static void m(SearchBar searchBar, Runnable runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable);
    }

    /**
     * Marks the app bar as a keyboard navigation cluster, or clears that mark.
     */
    public static void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    /**
     * Sets the ambient outline shadow colour; m$1 below sets the spot shadow colour from the same
     * kind of int colour argument.
     */
    public static void m(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineAmbientShadowColor(i);
    }

    public static void m$1(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineSpotShadowColor(i);
    }
}
