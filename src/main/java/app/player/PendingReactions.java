/*
 * Process-wide map from video id to a pair of like and dislike count offsets, built up from
 * reaction changes. update adjusts the pair, and getPending reads it, with absent ids reading as
 * (0, 0).
 */
package app.player;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class PendingReactions {
    public static final PendingReactions INSTANCE;
    public static final HashMap<String, Pair<Integer, Integer>> pending;

    static {
        INSTANCE = null;
        pending = new HashMap<>();
    }

    public static final Pair<Integer, Integer> getPending(String videoId) {
        Pair<Integer, Integer> pair = pending.get(videoId);
        if (pair == null) {
            pair = new Pair<>(0, 0);
        }

        return pair;
    }

    /**
     * Moving from null to "like" gives (1, 0). Moving from "like" to "dislike" then adds -1 and +1
     * for (0, 1). Moving from "dislike" to null brings it back to (0, 0), and the entry is
     * dropped.
     */
    public static final void update(String videoId, String previousValue, String newValue) {
        HashMap<String, Pair<Integer, Integer>> map = pending;
        Pair<Integer, Integer> current = map.get(videoId);
        if (current == null) {
            current = new Pair<>(0, 0);
        }

        int deltaLike = current.getFirst() + countDelta(previousValue, newValue, "like");
        int deltaDislike = current.getSecond() + countDelta(previousValue, newValue, "dislike");
        Pair<Integer, Integer> newPair = new Pair<>(deltaLike, deltaDislike);
        // Pairs that reach zero are removed, so the map keeps only videos with a nonzero offset.
        if (deltaLike == 0 && newPair.getSecond() == 0) {
            map.remove(videoId);
        } else {
            map.put(videoId, newPair);
        }

    }

    // +1 when the new reaction is of this kind, -1 when the previous one was
    public static final int countDelta(String previousValue, String newValue, String kind) {
        return (Intrinsics.areEqual(newValue, kind) ? 1 : 0) - (Intrinsics.areEqual(previousValue, kind) ? 1 : 0);
    }
}
