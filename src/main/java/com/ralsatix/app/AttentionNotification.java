/*
 * Turns attention metadata into a validated, normalized copy and decides whether an incoming
 * update may replace the notification already shown. metadata returns null for anything it rejects
 * and otherwise copies only the known fields. canReplace requires the same identity fields and
 * then defers to canReplaceState for revision and state ordering. key, tag and route derive
 * identifiers from host and id.
 */
package com.ralsatix.app;

import android.net.Uri;

import org.json.JSONObject;

/** Pure attention metadata validation and notification replacement policy. */
final class AttentionNotification {
    private AttentionNotification() {
    }

    /**
     * Accepts 1 to 256 characters with no leading or trailing whitespace and no character in
     * 0x00–0x1F or 0x7F. (?s) lets the pattern span line breaks, so a newline anywhere in the
     * value is caught.
     */
    private static boolean id(String value) {
        return value != null
            && !value.isEmpty()
            && value.length() <= 256
            && value.trim().equals(value)
            && !value.matches("(?s).*[\\x00-\\x1F\\x7F].*");
    }

    static JSONObject metadata(JSONObject input) throws Exception {
        if (input == null || input.optInt("v", 0) != 1) return null;
        for (String name : new String[]{"id", "host", "sessionId", "runId"}) {
            if (!id(input.optString(name, ""))) return null;
        }
        String world = input.optString("world");
        String state = input.optString("state");
        String kind = input.optString("kind");
        if (!("code".equals(world) || "workspace".equals(world))) return null;
        if (!("question".equals(kind) || "permission".equals(kind))) return null;
        if (!("pending".equals(state)
            || "resolved".equals(state)
            || "cancelled".equals(state)
            || "interrupted".equals(state))) return null;
        // A missing revision defaults to 0 and a missing at to -1, so both must be present:
        // revision at least 1 and at zero or more.
        if (input.optLong("revision", 0) < 1 || input.optLong("at", -1) < 0) return null;

        JSONObject output = new JSONObject();
        output.put("v", 1);
        output.put("id", input.getString("id"));
        output.put("host", input.getString("host"));
        output.put("sessionId", input.getString("sessionId"));
        output.put("runId", input.getString("runId"));
        output.put("world", world);
        output.put("state", state);
        output.put("kind", kind);
        output.put("revision", input.getLong("revision"));
        output.put("at", input.getLong("at"));
        return output;
    }

    static boolean canReplace(JSONObject current, JSONObject incoming) {
        for (String key : new String[]{"id", "host", "sessionId", "runId", "world", "kind"}) {
            if (!current.optString(key).equals(incoming.optString(key))) return false;
        }
        return canReplaceState(
            current.optLong("revision", 0), current.optString("state"),
            incoming.optLong("revision", 0), incoming.optString("state"));
    }

    static boolean canReplaceState(long currentRevision, String currentState,
                                   long incomingRevision, String incomingState) {
        // The revision must strictly grow, and a settled state never goes back to pending. Rev 3
        // pending to rev 4 resolved is allowed, rev 3 resolved to rev 4 pending is not, and equal
        // revisions never replace.
        return incomingRevision > currentRevision
            && ("pending".equals(currentState) || !"pending".equals(incomingState));
    }

    static String key(JSONObject metadata) {
        return metadata.optString("host") + "\0" + metadata.optString("id");
    }

    static String tag(JSONObject metadata) {
        // Uri.encode escapes ':' inside host and id, so the ':' separator stays unambiguous.
        return "attention-" + Uri.encode(metadata.optString("host")) + ":" + Uri.encode(metadata.optString("id"));
    }

    static String route(JSONObject metadata) {
        return "attention:" + Uri.encode(metadata.optString("host")) + ":"
            + Uri.encode(metadata.optString("id"));
    }
}
