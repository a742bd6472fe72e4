package app.player;

import android.content.Context;

import e.b.a.a.n0;

/**
 * Adds nothing beyond passing the context to the base constructor.
 */
public final class AudioRenderersFactory extends n0 {
    public AudioRenderersFactory(Context context) {
        super(context);
    }
}
