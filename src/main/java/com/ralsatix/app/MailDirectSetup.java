/*
 * Builds and shows a themed dialog where the user edits IMAP and SMTP connection settings for one
 * email address. Two Fields instances add their inputs to a shared scrolling body, each pre-filled
 * from the matching imap or smtp object in servers, or with defaults when that object is absent.
 * Save reads both sections into JSON objects and passes them to the Save callback; the dialog
 * closes only when that callback returns normally, while validation and other failures are shown
 * in a status line. Colors come from the theme object through Style, with fixed fallbacks for
 * missing or malformed entries, and sizes pass through dp so they scale with screen density.
 */
package com.ralsatix.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import org.json.JSONObject;

final class MailDirectSetup {
    /**
     * Receives the two objects built by Fields.read; throwing IllegalArgumentException shows its
     * message to the user, and any other exception shows a generic failure text.
     */
    interface Save {
        void apply(JSONObject imap, JSONObject smtp) throws Exception;
    }

    /**
     * english picks English over Chinese labels, remoteSource only changes the save button label,
     * and cancel runs whenever the dialog is cancelled but not after a successful save.
     */
    static void open(
            Activity parent,
            String email,
            JSONObject servers,
            boolean remoteSource,
            boolean english,
            JSONObject theme,
            Save save,
            Runnable cancel) {
        Style style = new Style(theme);
        Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(parent);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(parent, 16);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(surface(parent, style.bg, 22, style.edge));

        LinearLayout header = new LinearLayout(parent);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header);
        TextView heading = new TextView(parent);
        heading.setText(english ? "Mail servers" : "收发服务器");
        heading.setTextColor(style.ink);
        heading.setTextSize(20);
        heading.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the heading fill whatever row width remains beside the 44
        // dp close button.
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = button(parent, style, "×");
        close.setContentDescription(english ? "Close" : "关闭");
        close.setBackground(surface(parent, style.card, 22, style.edge));
        header.addView(close, dp(parent, 44), dp(parent, 44));
        // Uses cancel rather than dismiss so the cancel listener, and with it the cancel callback,
        // fires.
        close.setOnClickListener(view -> dialog.cancel());

        TextView account = new TextView(parent);
        account.setText(email);
        account.setTextColor(style.dim);
        root.addView(account);

        ScrollView scroll = new ScrollView(parent);
        // Zero height with weight 1 gives the scroll view only the leftover height, so the account
        // line, status and buttons stay visible while just the fields scroll.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = new LinearLayout(parent);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, pad, 0, pad);
        scroll.addView(body);
        // Each Fields adds its widgets to body as it is constructed, so IMAP appears above SMTP.
        Fields imap =
                new Fields(
                        parent,
                        body,
                        "IMAP",
                        english,
                        email,
                        servers == null ? null : servers.optJSONObject("imap"),
                        style);
        Fields smtp =
                new Fields(
                        parent,
                        body,
                        "SMTP",
                        english,
                        email,
                        servers == null ? null : servers.optJSONObject("smtp"),
                        style);

        TextView status = new TextView(parent);
        status.setTextColor(style.accent);
        // A polite live region makes accessibility services announce status changes such as save
        // errors.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        LinearLayout actions = new LinearLayout(parent);
        root.addView(actions);
        Button cancelButton = button(parent, style, english ? "Cancel" : "取消");
        Button saveButton =
                button(
                        parent,
                        style,
                        remoteSource
                                ? (english ? "Save" : "保存")
                                : (english ? "Save on device" : "保存到本机"));
        saveButton.setTextColor(style.accent);
        saveButton.setBackground(surface(parent, style.softAccent, 14, 0));
        actions.addView(cancelButton, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -2, 1);
        rightParams.leftMargin = dp(parent, 8);
        actions.addView(saveButton, rightParams);
        cancelButton.setOnClickListener(view -> dialog.cancel());
        // Fires for the close and cancel buttons and any other cancellation of the dialog; the
        // dismiss after a successful save does not trigger it.
        dialog.setOnCancelListener(value -> cancel.run());

        saveButton.setOnClickListener(
                view -> {
                    try {
                        // Both reads run before save, so an invalid IMAP section throws before
                        // SMTP is read and save is never reached.
                        save.apply(imap.read(), smtp.read());
                        dialog.dismiss();
                    } catch (IllegalArgumentException error) {
                        String message = error.getMessage();
                        // invalidEnglish chooses replacement text by matching Chinese keywords in
                        // the message.
                        if (english) message = invalidEnglish(message);
                        status.setText(message);
                    } catch (Exception ignored) {
                        status.setText(
                                english
                                        ? "Could not save. Reopen settings and try again."
                                        : "本机保存失败，请重新打开设置。");
                    }
                });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // FLAG_SECURE keeps this window out of screenshots and screen recordings while server
        // passwords are being typed.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // At 650 dp wide or more the dialog is centered; narrower screens pin it to the bottom.
        window.setGravity(
                parent.getResources().getConfiguration().screenWidthDp >= 650
                        ? Gravity.CENTER
                        : Gravity.BOTTOM);
        // The keyboard starts hidden, and once it opens the window resizes around it so the fields
        // stay reachable.
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Width is the screen width capped at 540 dp, and height is 85% of screen height; e.g. a
        // 2400 px tall screen gives 2040 px.
        window.setLayout(
                Math.min(parent.getResources().getDisplayMetrics().widthPixels, dp(parent, 540)),
                Math.round(parent.getResources().getDisplayMetrics().heightPixels * 0.85f));
        dialog.show();
    }

    /**
     * Keywords are tested in order, so a message containing both the password and port keywords
     * yields the password text; a message matching none of them gets the username text.
     */
    private static String invalidEnglish(String message) {
        if (message.contains("密码")) return "Enter a password for each new or changed server.";
        if (message.contains("端口"))
            return "Use a port from 1 to 65535 and select an encryption mode.";
        if (message.contains("域名")) return "Enter a public mail server hostname.";
        if (message.contains("已存在")) return "This mail account already exists.";
        return "Enter a valid username.";
    }

    /**
     * One protocol section: its inputs, the chosen encryption key, and the previous settings it
     * was filled from, which read hands back alongside the edited text.
     */
    private static final class Fields {
        final EditText host, port, username, password;
        final JSONObject previous;
        /**
         * Starts from previous's value or tls, is changed by the encryption buttons, and is read
         * by read.
         */
        String encryption;

        Fields(
                Activity parent,
                LinearLayout parentView,
                String protocol,
                boolean english,
                String email,
                JSONObject previous,
                Style style) {
            this.previous = previous;
            TextView title = new TextView(parent);
            title.setText(
                    protocol.equals("IMAP")
                            ? (english ? "Incoming · IMAP" : "收件 · IMAP")
                            : (english ? "Outgoing · SMTP" : "发件 · SMTP"));
            title.setTextColor(style.ink);
            title.setTextSize(17);
            title.setTypeface(null, Typeface.BOLD);
            title.setPadding(0, dp(parent, 12), 0, dp(parent, 4));
            parentView.addView(title);
            host =
                    field(
                            parent,
                            parentView,
                            style,
                            protocol + (english ? " host" : " 主机"),
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                            previous == null ? "" : previous.optString("host"));
            // The defaults 993 and 465 apply only to a new section; with previous present, a
            // missing port becomes an empty string through optString.
            port =
                    field(
                            parent,
                            parentView,
                            style,
                            protocol + (english ? " port" : " 端口"),
                            InputType.TYPE_CLASS_NUMBER,
                            previous == null
                                    ? (protocol.equals("IMAP") ? "993" : "465")
                                    : previous.optString("port"));
            TextView encryptionTitle = new TextView(parent);
            encryptionTitle.setText(english ? "Encryption" : "加密方式");
            encryptionTitle.setTextColor(style.dim);
            parentView.addView(encryptionTitle);
            LinearLayout row = new LinearLayout(parent);
            row.setPadding(
                    dp(parent, 3), dp(parent, 3), dp(parent, 3), dp(parent, 3));
            row.setBackground(surface(parent, style.card, 12, 0));
            parentView.addView(row);
            // keys and labels are parallel arrays; refresh relies on the buttons being added to
            // row in the same order, so a child's index is its key's index.
            String[] keys = {"tls", "starttls", "none"};
            String[] labels = {"TLS", "STARTTLS", english ? "None" : "无"};
            // A previous object without an encryption entry also falls back to tls.
            encryption = previous != null ? previous.optString("encryption", "tls") : "tls";
            Runnable refresh =
                    () -> {
                        for (int index = 0; index < row.getChildCount(); index++) {
                            Button choice = (Button) row.getChildAt(index);
                            // If encryption matches none of the keys, no button is shown as
                            // selected.
                            boolean selected = keys[index].equals(encryption);
                            choice.setSelected(selected);
                            choice.setTextColor(selected ? style.accent : style.dim);
                            choice.setBackground(
                                    surface(parent, selected ? style.softAccent : 0, 10, 0));
                        }
                    };
            for (int index = 0; index < labels.length; index++) {
                final String key = keys[index];
                Button choice = button(parent, style, labels[index]);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (index > 0) params.leftMargin = dp(parent, 4);
                row.addView(choice, params);
                choice.setOnClickListener(
                        view -> {
                            encryption = key;
                            refresh.run();
                        });
            }
            // The first call highlights the starting choice once all three buttons exist.
            refresh.run();
            // A new section defaults the username to the email address.
            username =
                    field(
                            parent,
                            parentView,
                            style,
                            protocol + (english ? " username" : " 用户名"),
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                            previous == null ? email : previous.optString("username"));
            // The password is never pre-filled; for an existing section the label says a blank
            // entry means unchanged.
            password =
                    field(
                            parent,
                            parentView,
                            style,
                            protocol
                                    + (english
                                            ? (previous == null
                                                    ? " password"
                                                    : " password (leave blank if unchanged)")
                                            : (previous == null ? " 密码" : " 密码（设置未变时可留空）")),
                            InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT,
                            "");
        }

        /**
         * Passes the raw text of all four inputs, plus encryption and previous, to
         * MailDirectProfiles.protocol, which builds the JSON object; anything it throws reaches
         * the save click handler.
         */
        JSONObject read() throws Exception {
            return MailDirectProfiles.protocol(
                    host.getText().toString(),
                    port.getText().toString(),
                    encryption,
                    username.getText().toString(),
                    password.getText().toString(),
                    previous);
        }
    }

    /**
     * Builds one label-plus-input row. label is the protocol, a space, then the visible text,
     * where a bracketed suffix becomes the input's hint.
     */
    private static EditText field(
            Activity parent,
            LinearLayout container,
            Style style,
            String label,
            int inputType,
            String value) {
        LinearLayout row = new LinearLayout(parent);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(parent, 4), 0, dp(parent, 4));
        container.addView(row);
        // Drops the protocol prefix up to and including the first space.
        String visible = label.substring(label.indexOf(' ') + 1);
        // Only one bracket form appears in a label, so max picks the found index over -1; e.g.
        // visible "password (leave blank if unchanged)" gives 8, the label "password" and the hint
        // "leave blank if unchanged".
        int hintStart = Math.max(visible.indexOf('（'), visible.indexOf(" ("));
        TextView labelView = new TextView(parent);
        labelView.setText(hintStart < 0 ? visible : visible.substring(0, hintStart));
        labelView.setTextColor(style.dim);
        row.addView(labelView, new LinearLayout.LayoutParams(dp(parent, 76), -2));
        EditText edit = new EditText(parent);
        // A generated id is needed so setLabelFor can tie the label to this input for
        // accessibility.
        edit.setId(View.generateViewId());
        labelView.setLabelFor(edit.getId());
        // The full label, protocol and hint included, becomes the spoken description.
        edit.setContentDescription(label);
        edit.setSingleLine();
        edit.setInputType(inputType);
        edit.setText(value);
        edit.setTextSize(15);
        edit.setTextColor(style.ink);
        edit.setHintTextColor(style.dim);
        if (hintStart >= 0)
            edit.setHint(visible.substring(hintStart).replaceAll("[（）()]", "").trim());
        edit.setBackground(surface(parent, style.card, 10, 0));
        // Gaining focus swaps in a background with an accent border; losing focus passes 0, which
        // means no border.
        edit.setOnFocusChangeListener(
                (view, focused) ->
                        edit.setBackground(
                                surface(
                                        parent,
                                        style.card,
                                        10,
                                        focused ? style.accent : 0)));
        edit.setPadding(dp(parent, 10), dp(parent, 6), dp(parent, 10), dp(parent, 6));
        edit.setMinHeight(dp(parent, 44));
        // Turns off saved-state restore for the input, so entered text, passwords included, is not
        // kept in the instance state.
        edit.setSaveEnabled(false);
        row.addView(edit, new LinearLayout.LayoutParams(0, -2, 1));
        return edit;
    }

    private static Button button(Activity parent, Style style, String label) {
        Button button = new Button(parent);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(style.ink);
        button.setTextSize(15);
        // Both minimum-width setters are zeroed so short labels such as × or TLS don't widen
        // buttons to the platform minimum.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(parent, 44));
        button.setBackground(surface(parent, style.card, 14, style.edge));
        return button;
    }

    private static int dp(Activity parent, int value) {
        // Rounds to the nearest pixel; e.g. 16 dp at density 2.75 is 44 px.
        return Math.round(value * parent.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable surface(
            Activity parent, int fill, int corners, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(parent, corners));
        // A stroke of 0 means no border, and a fill of 0 is fully transparent.
        if (stroke != 0) drawable.setStroke(dp(parent, 1), stroke);
        return drawable;
    }

    private static int tone(JSONObject theme, String key, String fallback) {
        // Only the #RRGGBB form is accepted; e.g. "#fff" or "red" falls back, so parseColor
        // receives a six-digit, fully opaque color.
        String candidate = theme == null ? fallback : theme.optString(key, fallback);
        return Color.parseColor(
                candidate.matches("#[0-9a-fA-F]{6}") ? candidate : fallback);
    }

    private static final class Style {
        final int bg, card, ink, dim, edge, accent, softAccent;

        /**
         * softAccent is the card color moved 12% toward accent, used for the selected encryption
         * choice and the save button.
         */
        Style(JSONObject theme) {
            bg = tone(theme, "bg", "#211d19");
            card = tone(theme, "card", "#302a26");
            ink = tone(theme, "ink", "#f5ede1");
            dim = tone(theme, "dim", "#b3a596");
            edge = tone(theme, "edge", "#3a322d");
            accent = tone(theme, "accent", "#f0b35c");
            softAccent = ColorUtils.blendARGB(card, accent, 0.12f);
        }
    }
}
