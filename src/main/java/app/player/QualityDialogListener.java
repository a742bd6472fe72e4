/*
 * Dialog click handler for the quality list. The picked index selects a height and a label from
 * two lists in the same order. It then updates the track selector's size cap and bitrate forcing,
 * records in the activity whether quality is fixed, and shows the label on the player.
 */
package app.player;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import ru.ralbenix.rutube.R;
import ru.ralbenix.rutube.player.PlayerActivity;

public final class QualityDialogListener implements DialogInterface.OnClickListener {
    /**
     * heights and labels must line up index by index with the dialog items, because the same which
     * indexes both.
     */
    public final ArrayList heights;
    public final DefaultTrackSelector selector;
    public final PlayerActivity activity;
    public final ArrayList labels;

    public QualityDialogListener(ArrayList heights, DefaultTrackSelector selector, PlayerActivity activity, ArrayList labels) {
        this.heights = heights;
        this.selector = selector;
        this.activity = activity;
        this.labels = labels;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int height = ((Number) heights.get(which)).intValue();
        DefaultTrackSelector.ParametersBuilder params = selector.buildUponParameters();
        // A non-positive height means automatic quality
        int maxH = height > 0 ? height : StreamUtils.detectMaxResolution();
        params.setMaxVideoSize(Integer.MAX_VALUE, maxH);
        // Picking 720 caps height at 720, forces the highest bitrate and sets qualityLocked true.
        // Picking 0 caps at the detected maximum with forcing off.
        params.setForceHighestSupportedBitrate(height > 0);
        selector.setParameters(params);
        activity.qualityLocked = height > 0;
        ((TextView) activity.findViewById(R.id.player_quality)).setText((CharSequence) labels.get(which));
        Log.d("RuTube/Player", "Качество выбрано: " + (String) labels.get(which));
    }
}
