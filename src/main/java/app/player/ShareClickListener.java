/*
 * Click handler that opens the system share chooser with a plain-text video link, built from the
 * activity's videoId as read at click time.
 */
package app.player;

import android.content.Intent;
import android.view.View;

import ru.ralbenix.rutube.player.PlayerActivity;

public final class ShareClickListener implements View.OnClickListener { public final PlayerActivity activity; public ShareClickListener(PlayerActivity activity) { this.activity = activity; } @Override public final void onClick(View view0) { Intent intent = new Intent("android.intent.action.SEND"); intent.setType("text/plain"); intent.putExtra("android.intent.extra.TEXT", "https://rutube.ru/video/" + this.activity.videoId + '/'); this.activity.startActivity(Intent.createChooser(intent, "Поделиться")); } }
