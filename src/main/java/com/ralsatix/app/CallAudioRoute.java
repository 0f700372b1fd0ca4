package com.ralsatix.app;

/**
 * PURE call-audio routing policy. No Android framework references — device
 * types are the plain AudioDeviceInfo type numbers.
 *
 * Owns three things:
 *  1. WHICH route the user's speaker toggle selects, and which device of the
 *     ones Android actually offers that route lands on (Intent).
 *  2. How often the route may be re-asserted against Android inside a short
 *     window (ReassertGuard).
 *  3. When to report a route upward — once per change (Reports).
 */
final class CallAudioRoute {

    /**
     * Route names are compared with equals() and concatenated into Reports keys, so they must stay
     * distinct and must not contain ">".
     */
    static final String NONE = "none";
    static final String EARPIECE = "earpiece";
    static final String SPEAKER = "speaker";
    static final String BLUETOOTH = "bluetooth";
    static final String HEADSET = "headset";

    /** Bluetooth device types, in preference order. */
    private static final int[] BLUETOOTH_ORDER = {7, 26, 23};
    /** The full private preference: bluetooth, then wired and USB headsets,
     * then the earpiece. Speaker is not a private route and is only chosen
     * deliberately, never by preference order. */
    private static final int[] PRIVATE_ORDER = {7, 26, 23, 3, 4, 22, 1};

    private CallAudioRoute() {}

    /** The device a route lands on: its index in the offered list and its route. */
    static final class Choice {
        final int index;
        final String route;

        Choice(int index, String route) {
            this.index = index;
            this.route = route;
        }
    }

    /**
     * Which device realises the user's intent, or null when the phone offers
     * none that fits.
     *
     * With `preferBluetooth` a bluetooth device present comes first. Otherwise
     * speaker → the built-in speaker; private → the best private device present.
     */
    static Choice choose(int[] types, boolean speakerOn) {
        return choose(types, speakerOn, false);
    }

    /**
     * Returns the first match in preference order and that type's first index in `types`. For
     * example, with types {1, 2, 7}, private gives index 2 (bluetooth), and speaker gives index 1.
     */
    static Choice choose(int[] types, boolean speakerOn, boolean preferBluetooth) {
        // Both null and empty lists yield null, since nothing can match.
        if (types == null) return null;
        // This only changes the outcome when speakerOn is true, because PRIVATE_ORDER already puts
        // bluetooth first. With it set, a bluetooth device wins over the speaker.
        if (preferBluetooth) {
            for (int preferred : BLUETOOTH_ORDER) {
                int index = indexOf(types, preferred);
                if (index >= 0) return new Choice(index, BLUETOOTH);
            }
        }
        // A speaker intent with no type 2 present returns null and never falls back to a private
        // device.
        if (speakerOn) {
            // 2 is the built-in speaker.
            int index = indexOf(types, 2);
            return index >= 0 ? new Choice(index, SPEAKER) : null;
        }
        for (int preferred : PRIVATE_ORDER) {
            int index = indexOf(types, preferred);
            if (index >= 0) return new Choice(index, routeOf(preferred));
        }
        return null;
    }

    /**
     * Whether the proximity screen lock should be held: only while a call is
     * engaged and playing through the earpiece.
     */
    static boolean holdsProximity(String route, boolean engaged) {
        // The constant is on the left, so a null route gives false.
        return engaged && CallAudioRoute.EARPIECE.equals(route);
    }

    static boolean isBluetooth(int type) {
        for (int preferred : BLUETOOTH_ORDER) if (preferred == type) return true;
        return false;
    }

    /**
     * The caller's decision when it made one, otherwise the fallback.
     *
     * @param explicit the caller's decision, or null when it made none.
     */
    static boolean explicit(Boolean explicit, boolean intent) {
        return explicit != null ? explicit : intent;
    }

    /**
     * The route to place in front of the user, and the route still wanted.
     *
     * `want` is null when it matches `route` or nothing is outstanding.
     */
    static final class Said {
        final String route;
        final String want;

        Said(String route, String want) {
            this.route = route;
            // A reached target is not kept as outstanding: ("speaker", "speaker") stores want
            // null, while ("earpiece", "speaker") keeps "speaker".
            this.want = want == null || want.equals(route) ? null : want;
        }
    }

    /** @return the current route, with the target as `want` while a move is due. */
    static Said truth(Step step, String current) {
        // A null current becomes NONE, so route is never null here and Reports.take will accept
        // it.
        current = current == null ? NONE : current;
        if (step == null || step.target == null) return new Said(current, null);
        // While a move is pending, the real route is reported with the target as want. Otherwise
        // the target is already the selected device, so its route is the current one.
        return step.move
                ? new Said(current, step.target.route)
                : new Said(step.target.route, null);
    }

    private static int indexOf(int[] types, int type) {
        for (int i = 0; i < types.length; i++) if (types[i] == type) return i;
        return -1;
    }

    /** A device type folded to its chat-facing route. */
    static String routeOf(int deviceType) {
        // The mapping must cover every type in BLUETOOTH_ORDER and PRIVATE_ORDER. Any other type
        // folds to NONE.
        switch (deviceType) {
            case 7:
            case 23:
            case 26:
                return BLUETOOTH;
            case 3:
            case 4:
            case 22:
                return HEADSET;
            case 2:
                return SPEAKER;
            case 1:
                return EARPIECE;
            default:
                return NONE;
        }
    }

    /**
     * What the user actually asked for, kept from the moment they asked it.
     *
     * Each {@link #look} compares the current device list against it and
     * tracks which bluetooth devices joined or left since the last look.
     */
    static final class Intent {

        /** No communication device selected, by device id. */
        static final int NO_DEVICE = Integer.MIN_VALUE;

        /**
         * Null means no call is engaged; engaged(), look, peek and target all key off this.
         */
        private Boolean speaker;
        private boolean preferBluetooth;
        /** Bluetooth device ids as last seen, to tell a pairing from a drop. */
        private int[] knownBluetooth = new int[0];

        void apply(boolean speakerOn, boolean explicit, int[] ids, int[] types) {
            speaker = speakerOn;
            // Bluetooth is not preferred only when the caller explicitly chose speaker. An
            // implicit request, or any private request, lets bluetooth win.
            preferBluetooth = !explicit || !speakerOn;
            // Devices present at apply form the baseline, so they do not count as joined on the
            // first look.
            knownBluetooth = bluetoothIds(ids, types);
        }

        /**
         * The step for the device list just read, remembering which bluetooth
         * devices are present now.
         *
         * @param currentId {@link #NO_DEVICE} for none.
         */
        Step look(int[] ids, int[] types, int currentId) {
            // With mismatched lengths an index could not be mapped to an id. The method returns an
            // empty step and leaves knownBluetooth untouched.
            if (speaker == null || ids == null || types == null || ids.length != types.length) {
                return new Step(null, false, false, false);
            }
            int[] now = bluetoothIds(ids, types);
            boolean joined = false;
            // Arrivals are compared by id, not by type, so a device replaced by another of the
            // same type counts as both joined and left.
            for (int id : now) if (!contains(knownBluetooth, id)) joined = true;
            boolean left = false;
            for (int id : knownBluetooth) if (!contains(now, id)) left = true;
            knownBluetooth = now;

            // A newly paired bluetooth device claims the call.
            if (joined) preferBluetooth = true;
            return step(ids, types, currentId, joined, left);
        }

        /** A step computed without remembering anything. */
        Step peek(int[] ids, int[] types, int currentId) {
            if (speaker == null || ids == null || types == null || ids.length != types.length) {
                return new Step(null, false, false, false);
            }
            // joined and left are passed as false, and no state changes, so a later look still
            // sees any arrival.
            return step(ids, types, currentId, false, false);
        }

        private Step step(int[] ids, int[] types, int currentId, boolean joined, boolean left) {
            Choice target = CallAudioRoute.choose(types, speaker, preferBluetooth);
            // Move when no device is selected or the selected one is not the target.
            boolean move = target != null && (currentId == NO_DEVICE || ids[target.index] != currentId);
            return new Step(target, move, joined, left);
        }

        /** The device the intent selects right now, regardless of what is playing. */
        Choice target(int[] types) {
            if (speaker == null) return null;
            return CallAudioRoute.choose(types, speaker, preferBluetooth);
        }

        private static int[] bluetoothIds(int[] ids, int[] types) {
            if (ids == null || types == null) return new int[0];
            int count = 0;
            // Counting first sizes the array exactly. Using the shorter length tolerates
            // mismatched arrays.
            for (int i = 0, len = Math.min(ids.length, types.length); i < len; i++)
                if (isBluetooth(types[i])) count++;
            int[] out = new int[count];
            int at = 0;
            for (int i = 0, len = Math.min(ids.length, types.length); i < len; i++)
                if (isBluetooth(types[i])) out[at++] = ids[i];
            return out;
        }

        private static boolean contains(int[] ids, int id) {
            for (int known : ids) if (known == id) return true;
            return false;
        }

        boolean engaged() {
            return speaker != null;
        }

        boolean prefersBluetooth() {
            return preferBluetooth;
        }

        void release() {
            speaker = null;
            preferBluetooth = false;
            knownBluetooth = new int[0];
        }

        Boolean speaker() {
            return speaker;
        }
    }

    /** The outcome of looking at the device list against an {@link Intent}. */
    static final class Step {
        final Choice target;
        final boolean move;
        final boolean joined;
        final boolean left;

        Step(Choice target, boolean move, boolean joined, boolean left) {
            this.target = target;
            this.move = move;
            this.joined = joined;
            this.left = left;
        }
    }

    /**
     * How many times enforcement may re-assert a route within a window.
     *
     * Each route change can trigger another change event, so without a bound
     * re-assertion could loop. The budget is cleared by reset().
     */
    static final class ReassertGuard {

        static final int MAX = 3;
        static final long WINDOW_MS = 2000L;

        static final int ALLOW = 1;
        /** Over the limit and this is the first refusal — emit it once. */
        static final int REFUSED_FIRST = 0;
        /** Over the limit and already reported — say nothing. */
        static final int REFUSED = -1;

        private int used;
        private long windowStart;
        private boolean refusalReported;

        /** Whether to reassert now, at elapsed-realtime {@code now}. */
        int allow(long now) {
            // The window starts at the first use after a reset and is fixed, not sliding. For
            // example: 0, 100 and 200 ms are allowed, 300 gets REFUSED_FIRST, 500 gets REFUSED,
            // and 2000 opens a new window.
            if (used == 0 || now - windowStart >= WINDOW_MS) {
                windowStart = now;
                used = 0;
                refusalReported = false;
            }
            if (used < MAX) {
                used++;
                return ALLOW;
            }
            if (refusalReported) return REFUSED;
            refusalReported = true;
            return REFUSED_FIRST;
        }

        /** Restores the full budget. */
        void reset() {
            // windowStart is left alone; because used is 0, the next allow() restarts the window
            // at its own time.
            used = 0;
            refusalReported = false;
        }
    }

    /**
     * When to tell the rest of the app what is playing: only when the route
     * or the wanted route differs from what was last reported.
     */
    static final class Reports {
        private String last;

        /** Marks what has been reported, so a fact applied quietly is not
         * echoed back by the next change event. */
        void answered(Said said) {
            // Records silently. A null route clears the record, so the next take() always reports.
            last = said == null || said.route == null ? null : key(said);
        }

        /** Whether there is anything new worth saying; remembers it if so. */
        boolean take(Said said) {
            // A null route is never reported and leaves the record unchanged.
            if (said == null || said.route == null) return false;
            String key = key(said);
            if (key.equals(last)) return false;
            last = key;
            return true;
        }

        private static String key(Said said) {
            // Example: "earpiece" and "earpiece>speaker" are distinct keys, so a change in want
            // alone is reported.
            return said.want == null ? said.route : said.route + ">" + said.want;
        }

        void clear() {
            last = null;
        }
    }
}
