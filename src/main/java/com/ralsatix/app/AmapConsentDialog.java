/*
 * Builds and shows the location-consent dialog entirely in code: a rounded, height-bounded scroll
 * card holding a pin icon, title, message, privacy link and decline/agree buttons. Colours come
 * from caller values layered over the current theme through AmapConsentAppearance, and strings
 * come from resources for the requested language. A button tap reports the choice through Decision
 * and then dismisses, while cancelling the dialog runs onCancel instead. After show, a layout
 * listener on the activity's root keeps the window width and card height fitted to the visible
 * display frame until dismissal.
 */
package com.ralsatix.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import java.util.Locale;

final class AmapConsentDialog {

  /**
   * Receives true for agree and false for decline.
   */
  interface Decision {
    void choose(boolean agreed);
  }

  static AlertDialog show(
    Activity activity,
    AmapConsentAppearance.Values values,
    String language,
    String privacyUrl,
    Decision decision,
    Runnable onCancel
  ) {
    final float density = activity.getResources().getDisplayMetrics().density;
    final Resources strings = localizedStrings(activity, language);
    // Theme-derived colours serve as per-key fallbacks, so values may override only some keys or
    // be null.
    final AmapConsentAppearance appearance = AmapConsentAppearance.parse(
      values,
      themeAppearance(activity)
    );
    final BoundedScrollView container = new BoundedScrollView(activity);
    container.setFillViewport(false);
    // Clipping to the outline keeps scrolled content inside the rounded background.
    container.setClipToOutline(true);
    container.setBackground(shape(appearance.surface, appearance.border, appearance.radiusDp * density, density));
    container.setHorizontalScrollBarEnabled(false);
    final LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(density, 20), dp(density, 20), dp(density, 20), dp(density, 20));
    container.addView(root, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));

    final LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    final LocationIcon icon = new LocationIcon(activity, appearance.accent);
    final GradientDrawable iconShape = new GradientDrawable();
    iconShape.setShape(GradientDrawable.OVAL);
    iconShape.setColor(appearance.accentSoft);
    icon.setBackground(iconShape);
    // The icon is decorative; the title carries the meaning for screen readers.
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    header.addView(icon, new LinearLayout.LayoutParams(dp(density, 44), dp(density, 44)));
    final TextView title = text(
      activity,
      strings.getString(R.string.amap_location_consent_title),
      appearance.text,
      20
    );
    // Standard android ids for the title, message and two buttons let tools and tests find these
    // views as they would in a stock alert dialog.
    title.setId(android.R.id.title);
    title.setTypeface(title.getTypeface(), Typeface.BOLD);
    ViewCompat.setAccessibilityHeading(title, true);
    final LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
      0,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      1
    );
    titleLayout.setMarginStart(dp(density, 12));
    header.addView(title, titleLayout);
    root.addView(header, matchWrap());

    final TextView message = text(
      activity,
      strings.getString(R.string.amap_location_consent_message),
      appearance.muted,
      14
    );
    message.setId(android.R.id.message);
    message.setLineSpacing(dp(density, 2), 1.15f);
    final LinearLayout.LayoutParams messageLayout = matchWrap();
    messageLayout.topMargin = dp(density, 16);
    root.addView(message, messageLayout);

    final TextView privacyLink = text(
      activity,
      strings.getString(R.string.amap_location_privacy_link),
      appearance.accent,
      14
    );
    // The whole link label becomes one URLSpan to privacyUrl. LinkMovementMethod makes that span
    // respond to taps; without it the text would look like a link but do nothing.
    final SpannableString spannable = new SpannableString(privacyLink.getText());
    spannable.setSpan(
      new URLSpan(privacyUrl),
      0,
      spannable.length(),
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    );
    privacyLink.setText(spannable);
    privacyLink.setLinkTextColor(appearance.accent);
    privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
    // A minimum height of 48 dp gives the link a full-size touch target.
    privacyLink.setMinHeight(dp(density, 48));
    privacyLink.setGravity(Gravity.CENTER_VERTICAL);
    privacyLink.setPadding(0, dp(density, 8), 0, dp(density, 8));
    final LinearLayout.LayoutParams linkLayout = matchWrap();
    linkLayout.topMargin = dp(density, 4);
    root.addView(privacyLink, linkLayout);

    final LinearLayout buttons = new LinearLayout(activity);
    buttons.setGravity(Gravity.CENTER_VERTICAL);
    final AppCompatButton decline = button(
      activity,
      strings.getString(R.string.amap_location_decline),
      appearance.text,
      appearance.surface,
      appearance.border,
      appearance,
      density
    );
    final AppCompatButton agree = button(
      activity,
      strings.getString(R.string.amap_location_agree),
      appearance.onAccent,
      appearance.accent,
      appearance.accent,
      appearance,
      density
    );
    decline.setId(android.R.id.button2);
    agree.setId(android.R.id.button1);
    // Zero width with weight 1 splits the row evenly between the two buttons, with 4 dp on each
    // side of the gap.
    final LinearLayout.LayoutParams declineLayout = new LinearLayout.LayoutParams(
      0,
      ViewGroup.LayoutParams.MATCH_PARENT,
      1
    );
    declineLayout.setMarginEnd(dp(density, 4));
    final LinearLayout.LayoutParams agreeLayout = new LinearLayout.LayoutParams(
      0,
      ViewGroup.LayoutParams.MATCH_PARENT,
      1
    );
    agreeLayout.setMarginStart(dp(density, 4));
    buttons.addView(decline, declineLayout);
    buttons.addView(agree, agreeLayout);
    final LinearLayout.LayoutParams buttonsLayout = matchWrap();
    buttonsLayout.topMargin = dp(density, 12);
    root.addView(buttons, buttonsLayout);

    // The view is added with zero spacing, so the card's own padding and rounded background form
    // the dialog's only frame.
    final AlertDialog dialog = new AlertDialog.Builder(activity)
      .setView(container, 0, 0, 0, 0)
      .setOnCancelListener((dialogInterface) -> onCancel.run())
      .create();
    ViewCompat.setAccessibilityPaneTitle(
      container,
      strings.getString(R.string.amap_location_consent_title)
    );
    // Disabling both buttons first stops a second tap from reporting another choice before the
    // dismissal takes effect.
    decline.setOnClickListener((view) -> {
      decline.setEnabled(false);
      agree.setEnabled(false);
      decision.choose(false);
      dialog.dismiss();
    });
    agree.setOnClickListener((view) -> {
      decline.setEnabled(false);
      agree.setEnabled(false);
      decision.choose(true);
      dialog.dismiss();
    });
    // The window is adjusted only after show, once the dialog has its window attributes.
    dialog.show();
    final Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets the card's rounded corners show instead of the
      // default dialog frame.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      final View activityRoot = activity
        .getWindow()
        .getDecorView();
      // Fits the dialog to the activity's visible frame, using the decor view size when the frame
      // is empty and skipping the pass if both sizes are zero. Example at density 3 with a 1080 x
      // 2200 frame: the card height is capped at 2104, and the width is min(1080, 1080 - 96) = 984
      // px.
      final Runnable constrainDialogWidth = new Runnable() {
        @Override
        public void run() {
          final Rect frame = new Rect();
          activityRoot.getWindowVisibleDisplayFrame(frame);
          final int width = frame.width() > 0 ? frame.width() : activityRoot.getWidth();
          final int height = frame.height() > 0 ? frame.height() : activityRoot.getHeight();
          if (width <= 0 || height <= 0) return;
          container.setHeightLimit(AmapConsentAppearance.cardHeightPx(height, density));
          final int requested = AmapConsentAppearance.cardWidthPx(width, density);
          // Skipping setLayout when the width already matches avoids a needless window relayout on
          // every pass.
          if (window.getAttributes().width != requested) {
            window.setLayout(requested, ViewGroup.LayoutParams.WRAP_CONTENT);
          }
        }
      };
      final ViewTreeObserver.OnGlobalLayoutListener layoutListener = constrainDialogWidth::run;
      // Rerunning on each global layout of the activity refits the dialog after rotation,
      // resizing, or the keyboard changing the visible frame.
      activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
      // The listener is removed on dismiss so the activity's observer no longer holds the dialog's
      // views; the aliveness check avoids touching an observer that has been replaced.
      dialog.setOnDismissListener((dismissedDialog) -> {
        if (activityRoot.getViewTreeObserver().isAlive()) {
          activityRoot.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
      });
      // Applies the first fit immediately instead of waiting for the next layout pass.
      constrainDialogWidth.run();
    }
    return dialog;
  }

  /**
   * Returns resources for the locale AmapConsentLocale derives from language, or the activity's
   * own resources when it yields none. A copy of the configuration is localised, so the activity's
   * own configuration stays unchanged.
   */
  private static Resources localizedStrings(Activity activity, String language) {
    final Locale locale = AmapConsentLocale.requested(language);
    if (locale == null) return activity.getResources();
    final Configuration configuration = new Configuration(activity.getResources().getConfiguration());
    configuration.setLocale(locale);
    return activity.createConfigurationContext(configuration).getResources();
  }

  /**
   * Reads fallback appearance from the activity theme through chained fallbacks. Text defaults to
   * a plain TextView's colour, and surface falls back to the floating background, then the plain
   * background, then text; the other colours fall back to text, surface or muted. accentSoft
   * reuses the border colour, and the theme's dialog corner radius is converted from px to dp,
   * giving 0 when unset.
   */
  private static AmapConsentAppearance themeAppearance(Context context) {
    final TextView probe = new TextView(context);
    final int text = themeColor(
      context,
      android.R.attr.textColorPrimary,
      probe.getCurrentTextColor()
    );
    final int surface = themeColor(
      context,
      android.R.attr.colorBackgroundFloating,
      themeColor(context, android.R.attr.colorBackground, text)
    );
    final int muted = themeColor(context, android.R.attr.textColorSecondary, text);
    final int accent = themeColor(context, androidx.appcompat.R.attr.colorAccent, text);
    final int onAccent = themeColor(context, android.R.attr.textColorPrimaryInverse, surface);
    final int border = themeColor(context, android.R.attr.colorControlHighlight, muted);
    final TypedArray attributes = context.obtainStyledAttributes(
      new int[] { android.R.attr.dialogCornerRadius }
    );
    final float radius;
    try {
      final float radiusPx = attributes.getDimension(0, 0);
      final float density = context.getResources().getDisplayMetrics().density;
      radius = radiusPx / density;
    } finally {
      attributes.recycle();
    }
    return new AmapConsentAppearance(
      surface,
      text,
      muted,
      accent,
      onAccent,
      border,
      border,
      radius
    );
  }

  /**
   * The typed array is recycled even when reading the colour throws.
   */
  private static int themeColor(Context context, int attribute, int fallback) {
    final TypedArray attributes = context.obtainStyledAttributes(new int[] { attribute });
    try {
      return attributes.getColor(0, fallback);
    } finally {
      attributes.recycle();
    }
  }

  private static TextView text(Context context, String content, int color, int sizeSp) {
    final TextView view = new TextView(context);
    view.setText(content);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    return view;
  }

  /**
   * Clearing both tint lists stops the theme tint from covering the custom ripple background.
   * Labels may wrap to any number of lines, and minimum widths are zeroed so that the layout
   * weight alone sets each button's width.
   */
  private static AppCompatButton button(
    Context context,
    String label,
    int text,
    int background,
    int stroke,
    AmapConsentAppearance appearance,
    float density
  ) {
    final AppCompatButton button = new AppCompatButton(context);
    button.setText(label);
    button.setAllCaps(false);
    button.setSingleLine(false);
    button.setMaxLines(Integer.MAX_VALUE);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    button.setTypeface(button.getTypeface(), Typeface.BOLD);
    button.setTextColor(text);
    button.setMinHeight(dp(density, 48));
    button.setMinimumHeight(dp(density, 48));
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(dp(density, 10), dp(density, 12), dp(density, 10), dp(density, 12));
    button.setSupportBackgroundTintList(null);
    button.setBackgroundTintList(null);
    button.setBackground(new RippleDrawable(
      ColorStateList.valueOf(appearance.accentSoft),
      shape(background, stroke, appearance.radiusDp * density, density),
      null
    ));
    return button;
  }

  /**
   * The stroke is at least 1 px, even at low density.
   */
  private static GradientDrawable shape(int color, int stroke, float radius, float density) {
    final GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    drawable.setStroke(Math.max(1, dp(density, 1)), stroke);
    return drawable;
  }

  private static LinearLayout.LayoutParams matchWrap() {
    return new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    );
  }

  /**
   * Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, giving 53.
   */
  private static int dp(float density, int value) {
    return Math.round(density * value);
  }

  /**
   * ScrollView whose height never exceeds heightLimit, so a long message scrolls inside the card
   * instead of pushing it past the screen.
   */
  private static final class BoundedScrollView extends ScrollView {

    private int heightLimit = Integer.MAX_VALUE;

    BoundedScrollView(Context context) {
      super(context);
    }

    /**
     * Requests a relayout only when the limit actually changes, since the layout listener calls
     * this on every pass.
     */
    void setHeightLimit(int heightLimit) {
      if (this.heightLimit != heightLimit) {
        this.heightLimit = heightLimit;
        requestLayout();
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Turns any parent spec into AT_MOST of the smaller of the limit and the parent size. For
      // example, a limit of 2104 with an exact 2300 spec lets content reach at most 2104. An
      // unspecified spec uses the limit alone.
      final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
      final int height = heightMode == View.MeasureSpec.UNSPECIFIED
        ? heightLimit
        : Math.min(heightLimit, View.MeasureSpec.getSize(heightMeasureSpec));
      super.onMeasure(
        widthMeasureSpec,
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
      );
    }
  }

  /**
   * Draws an outlined map pin with a centre dot in the given colour, centred in the view.
   */
  private static final class LocationIcon extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pin = new Path();

    LocationIcon(Context context, int color) {
      super(context);
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      // The pin and dot are laid out in a 24-unit box that onDraw scales to fit.
      pin.moveTo(12, 21);
      pin.cubicTo(10, 18.5f, 5, 14, 5, 9);
      pin.cubicTo(5, -0.3f, 19, -0.3f, 19, 9);
      pin.cubicTo(19, 14, 14, 18.5f, 12, 21);
      pin.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Saving and restoring the canvas keeps the translate and scale from leaking into later
      // drawing.
      final int save = canvas.save();
      // The icon fills 56% of the view's smaller side. A 44 dp view at density 2 is 88 px, giving
      // size 49.28, offset 19.36 and a scale of about 2.05, which also scales the 1.8-unit stroke.
      final float size = Math.min(getWidth(), getHeight()) * 0.56f;
      canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
      final float scale = size / 24f;
      canvas.scale(scale, scale);
      canvas.drawPath(pin, paint);
      canvas.drawCircle(12, 9, 2.3f, paint);
      canvas.restoreToCount(save);
    }
  }
}
