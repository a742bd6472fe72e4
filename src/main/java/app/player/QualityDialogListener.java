package app.player;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

import e.b.a.a.l2.f_2;
import ru.ralbenix.rutube.R;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class QualityDialogListener implements DialogInterface.OnClickListener {
    public final ArrayList heights;
    public final f_2 selector;
    public final PlayerActivity activity;
    public final ArrayList labels;

    public QualityDialogListener(ArrayList heights, f_2 selector, PlayerActivity activity, ArrayList labels) {
        this.heights = heights;
        this.selector = selector;
        this.activity = activity;
        this.labels = labels;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ArrayList heights = this.heights;
        f_2 selector = this.selector;
        PlayerActivity activity = this.activity;
        ArrayList labels = this.labels;
        // which indexes heights and labels alike, so both lists must be built in the same order
        // and have the same length.
        int height = ((Number) heights.get(which)).intValue();
        f_2.e_2 eParams = selector.c();
        // A non-positive height means automatic quality
        int maxH = height > 0 ? height : StreamUtils.detectMaxResolution();
        eParams.g = Integer.MAX_VALUE;
        eParams.h = maxH;
        eParams.D = height > 0;
        selector.j(eParams);
        // True only for a fixed height. The automatic choice leaves it false.
        activity.qualityLocked = height > 0;
        ((TextView) activity.findViewById(R.id.player_quality)).setText((CharSequence) labels.get(which));
        Log.d("RuTube/Player", "Качество выбрано: " + (String) labels.get(which));
    }
}
