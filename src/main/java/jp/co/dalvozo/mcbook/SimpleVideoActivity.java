/*
 * Plays one video file in a SimpleVideoView with standard media controls. onCreate registers the
 * listeners before it sets the path: playback starts once the player reports it is prepared, and
 * the activity finishes when playback completes. A playback error shows an alert that cannot be
 * cancelled, and its confirm button also finishes the activity.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;

import jp.co.dalvozo.mcbook.widget.SimpleVideoView;

public class SimpleVideoActivity extends Activity
{
	private SimpleVideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mor_simple_video);

		// ビデオビューを設定
		videoView = (SimpleVideoView) findViewById(R.id.mor_simple_video_view);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Playback is started only from here, after the player has finished preparing, and
				// not right after setVideoPath.
				mp.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(SimpleVideoActivity.this);
				builder.setMessage(getString(R.string.mor_alert_mp_noplay));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.mor_alert_button_confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
				AlertDialog dialog = builder.create();
				// Together with setCancelable(false), this leaves the confirm button as the only
				// way out of the dialog, and that button closes the activity.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return false;
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// ビデオの再生が終わったら終了する
				finish();
			}
		});
		videoView.setMediaController(new MediaController(this));
		// The starting intent must carry a data URI. Only its path component is used, as a file
		// path.
		videoView.setVideoPath(getIntent().getData().getPath());
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
