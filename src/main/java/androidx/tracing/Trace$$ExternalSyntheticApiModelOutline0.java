/*
 * Static helpers that each make one Android platform call: three build tracing-config, web-message
 * or key-generation-spec objects, and two forward attribute data to a RecyclerView or ViewPager2.
 * Callers pick an overload by argument types, and no state is kept between calls.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AttributeSet;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ TracingConfig.Builder m() {
        // A fresh builder is made on every call, so none is shared between callers.
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ WebMessage m(String str, WebMessagePort[] webMessagePortArr) {
        return new WebMessage(str, webMessagePortArr);
    }

    public static /* synthetic */ void m(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        // All six arguments pass through in order, the two ints being the default style attribute
        // and style resource.
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void noOp() {
    }

    public static /* synthetic */ KeyGenParameterSpec.Builder m(String str, int i) {
        // The string is the keystore alias and the int the purposes value, both handed over
        // unchanged.
        return new KeyGenParameterSpec.Builder(str, i);
    }
}
