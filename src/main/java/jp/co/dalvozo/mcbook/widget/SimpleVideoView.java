/*
 * Plays a local video file through an Android MediaPlayer inside a SurfaceView, and exposes it to
 * a MediaController through MediaPlayerControl. Playback is set up only once both a file URI and a
 * surface holder exist: setVideoUri and surfaceCreated both call prepareVideo, which builds a
 * fresh player and prepares it asynchronously. currentState tracks what the player has actually
 * reached, while targetState records what callers asked for. A start() or seekTo() issued before
 * preparation is therefore replayed when onPrepared or surfaceChanged fires. The player callbacks
 * update these shared fields, resize the surface to the video, and forward completion, preparation
 * and error events to the caller's listeners.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SimpleVideoView extends SurfaceView implements MediaController.MediaPlayerControl {
	// all possible internal states
    private static final int STATE_ERROR              =  -1;
    private static final int STATE_IDLE               =   0;
    private static final int STATE_PREPARE            =   1;
    private static final int STATE_PREPARED           =   2;
    private static final int STATE_PLAYING            =   3;
    private static final int STATE_PAUSED             =   4;
    private static final int STATE_PLAYBACK_COMPLETED =   5;
    private static final int STATE_SUSPEND            =   6;
    private static final int STATE_RESUME             =   7;
    private static final int STATE_SUSPEND_UNSUPPORTED = 8;
	
    /**
     * prepareVideo opens only the path component of this URI, as a local file stream.
     */
    private Uri videoUri;
	
	/**
	 * Cached duration in milliseconds; -1 means not yet known. prepareVideo resets it, and so does
	 * getDuration when called outside a playback state.
	 */
	private int duration;
	/**
	 * currentState is what the player has reached; targetState is what the caller last requested
	 * (for example PLAYING after start() during preparation), and the callbacks compare the two to
	 * decide whether to start.
	 */
	private int currentState = STATE_IDLE;
    private int targetState  = STATE_IDLE;
    /**
     * Last percentage reported by the buffering listener; reset to 0 for each new player.
     */
    private int bufferPercentage;
    /**
     * Seek position in milliseconds stored by seekTo while the player cannot seek yet; 0 means no
     * pending seek, and it is applied in onPrepared or surfaceChanged.
     */
    private int seekWhenPrepared;
    /**
     * Video size as reported by the player; 0 until known. onMeasure and the start decisions
     * depend on it.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Last surface size from surfaceChanged; onPrepared compares it to the video size to know
     * whether a surfaceChanged callback is still coming.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; prepareVideo does nothing while
     * it is null.
     */
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    
    /**
     * Caller-supplied listeners, invoked after this view has updated its own state; each may be
     * null.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public SimpleVideoView(Context context) {
        this(context, null, 0);
    }

    public SimpleVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Registers surfaceCallback so that preparation can continue once the surface exists, and
     * makes the view focusable so that onKeyDown receives media keys.
     */
    public SimpleVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState = STATE_IDLE;
        targetState  = STATE_IDLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the video's aspect ratio inside the measured bounds by shrinking one side. Example:
        // video 640x360 in 1000x1000 gives 640*1000 > 1000*360, so height = 1000*360/640 = 562 and
        // the size is 1000x562.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Until the video size is known (0x0), the default sizes are used unchanged.
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
    
    /**
     * Applies a MeasureSpec to a desired size: UNSPECIFIED keeps it, AT_MOST caps it, and EXACTLY
     * replaces it. For example, desired 800 with AT_MOST 600 gives 600, and with EXACTLY 600 it
     * also gives 600.
     */
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize =  MeasureSpec.getSize(measureSpec);
        switch (specMode) 
        {            
        case MeasureSpec.UNSPECIFIED:
            result = desiredSize;
            break;
            
        case MeasureSpec.AT_MOST:
            result = Math.min(desiredSize, specSize);
            break;
            
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
        }
        return result;
    }

    /**
     * Creates, configures and asynchronously prepares a new MediaPlayer for videoUri on the
     * current surface; the rest of the flow continues in internalPreparedListener.
     */
    private void prepareVideo() {
        if (videoUri == null || surfaceHolder == null) {
        	// not ready for playback just yet, will try again later
            return;
        }

        // The previous player is released first, so that only one player holds the display and the
        // data source.
        if (mediaPlayer != null) {
        	mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
        }

        try {
        	mediaPlayer = new MediaPlayer();
        	mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        	bufferPercentage = 0;
            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
            // Forces getDuration to query the new player instead of returning the previous video's
            // value.
            duration = -1;
            // The stream is used only to hand a file descriptor to setDataSource; MediaPlayer lets
            // the caller close the descriptor as soon as that call returns, hence the finally
            // block.
            FileInputStream inputStream = new FileInputStream(videoUri.getPath());
            try {
                mediaPlayer.setDataSource(inputStream.getFD());
            } finally {
                inputStream.close();
            }
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns immediately; the state stays PREPARE until onPrepared moves it
            // to PREPARED.
            mediaPlayer.prepareAsync();
            
            currentState = STATE_PREPARE;
            // The controller is attached here but stays disabled, because PREPARE is not a
            // playback state.
            attachMediaController();
            
        } catch (IllegalArgumentException ex) {
            // A missing or unreadable file (FileNotFoundException is an IOException) or a rejected
            // source puts both states into ERROR, and is reported through the same path as player
            // errors so that the caller's error listener hears about it.
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IOException ex) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setVideoPath(String path) {
    	setVideoFile(new File(path));
    }

    /**
     * Wraps the file as a file-scheme URI, so this path passes the scheme check in setVideoUri.
     */
    public void setVideoFile(File file) {
    	setVideoUri(Uri.fromFile(file));
    }
    
    /**
     * Only the "file" scheme is accepted; any other scheme throws IllegalArgumentException after
     * the field has been assigned.
     */
    public void setVideoUri(Uri uri) {
    	this.videoUri = uri;
    	
    	String scheme = uri.getScheme();
    	if (scheme.equals("file")) {
    		// A new video starts from position 0. If the surface does not exist yet, prepareVideo
    		// returns early and surfaceCreated prepares the video later.
    		seekWhenPrepared = 0;
    		prepareVideo();
    		requestLayout();
    		invalidate();
    	} else {
    		throw new IllegalArgumentException("uri is not file.");
    	}
    }

    /**
     * Releases the player and sets both states to IDLE so that no callback restarts playback; does
     * nothing when there is no player.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
            targetState  = STATE_IDLE;
        }
    }

    /**
     * The old controller is hidden before it is replaced, so that it does not stay on screen
     * unattached.
     */
    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            // Anchors the controller to the parent view when there is one, and otherwise to this
            // view.
            View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };

    /**
     * Setting targetState as well keeps surfaceChanged from starting playback again after
     * completion.
     */
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mediaPlayer);
            }
        }
    };

    /**
     * Marks both states as ERROR and hides the controller before notifying the caller. Because it
     * returns true in every path, MediaPlayer does not go on to call the completion listener for
     * the error.
     */
    private MediaPlayer.OnErrorListener internalErrorListener = 
        new MediaPlayer.OnErrorListener() 
    {
        @Override
        public boolean onError(MediaPlayer mp, int whatError, int extra) 
        {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (mediaController != null) {
                mediaController.hide();
            }
            
            if (onErrorListener != null) 
            {
                if (onErrorListener.onError(mediaPlayer, whatError, extra)) 
                {
                    return true;
                }
            }
            
            return true;
        }
    };

    /**
     * Runs once prepareAsync finishes: it records the video size, applies any pending seek and
     * starts playback if the caller asked for it.
     */
    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            currentState = STATE_PREPARED;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mediaPlayer);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            int seekToPosition = seekWhenPrepared;	// kept here because seekTo() clears seekWhenPrepared
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            }
            // setFixedSize resizes the surface to the video. If the surface already had that size,
            // no surfaceChanged follows, so the start decision is made here; otherwise
            // surfaceChanged makes it.
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                    // We didn't actually change the size (it was already at the size
                    // we need), so we won't get a "surface changed" callback, so
                    // start the video here instead of in the callback.
                    if (targetState == STATE_PLAYING) {
                        start();
                        if (mediaController != null) {
                            mediaController.show();
                        }
                    } else if (!isPlaying() && (seekToPosition != 0 || getCurrentPosition() > 0)) {
                        if (mediaController != null) {
                            // Show the media controls when we're paused into a video and make 'em stick.
                            mediaController.show(0);
                        }
                    }
                }
            } else {
                // We don't know the video size yet, but should start anyway.
                // The video size might be reported to us later.
                if (targetState == STATE_PLAYING) {
                    start();
                }
            }
        }
    };

    /**
     * Keeps the stored video size and the surface's fixed size in step when the stream reports a
     * new size.
     */
    private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
            }
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            // The setDisplay-plus-resume path runs only for a suspended player with a pending
            // resume; every other creation, including the first one and the one after
            // surfaceDestroyed, prepares the video from scratch.
            if (mediaPlayer != null && currentState == STATE_SUSPEND && targetState == STATE_RESUME) {
                mediaPlayer.setDisplay(surfaceHolder);
                resume();
            } else {
                prepareVideo();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            surfaceWidth = w;
            surfaceHeight = h;
            // Playback starts here only when the caller wants PLAYING and the surface has reached
            // the video's fixed size. Example: a 640x360 video gives setFixedSize(640,360), then
            // surfaceChanged(640,360), then start.
            boolean isValidState =  (targetState == STATE_PLAYING);
            boolean hasValidSize = (videoWidth == w && videoHeight == h);
            if (mediaPlayer != null && isValidState && hasValidSize) {
                if (seekWhenPrepared != 0) {
                    seekTo(seekWhenPrepared);
                }
                start();
                if (mediaController != null) {
                    mediaController.show();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // after we return from this we can't use the surface any more
            if (isInPlaybackState()) {
            	// video will be prepared again when the surface is created again
            	mediaPlayer.stop();
            }
            // Clearing the holder makes prepareVideo wait until surfaceCreated supplies a new one.
            surfaceHolder = null;
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Hiding and showing the controller again lays it out against the new view size.
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
            mediaController.show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves the touch unconsumed, so it is passed on to parent views.
        if (isInPlaybackState()) {
            toggleMediaControllerVisibility();
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (isInPlaybackState()) {
            toggleMediaControllerVisibility();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys are left to the system; they still reach
        // super.onKeyDown.
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                                     keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                                     keyCode != KeyEvent.KEYCODE_MENU &&
                                     keyCode != KeyEvent.KEYCODE_CALL &&
                                     keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
            // Play/pause and headset-hook keys toggle playback and are consumed; when the player
            // is paused, the controller is shown so that the user can see the state.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
                pause();
                mediaController.show();
            } else {
                toggleMediaControllerVisibility();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void toggleMediaControllerVisibility() {
        if (mediaController != null) {
            if (mediaController.isShowing()) {
            	mediaController.hide();
            } else {
            	mediaController.show();
            }
        }
    }

    /**
     * True for PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED and the suspend states, which are the
     * only states in which the player may be queried or controlled.
     */
    private boolean isInPlaybackState() {
        return (mediaPlayer != null &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARE);
    }
    
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
    	onCompletionListener = l;
    }
    
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
    	onErrorListener = l;
    }
    
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
    	onPreparedListener = l;
    }

	@Override
	public int getBufferPercentage() {
		if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
	}

	/**
	 * The first positive value is cached. Outside a playback state, the cache is reset to -1 and
	 * -1 is returned.
	 */
	@Override
	public int getDuration() {
        if (isInPlaybackState()) {
            if (duration > 0) {
                return duration;
            }
            duration = mediaPlayer.getDuration();
            return duration;
        }
        duration = -1;
        return duration;
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
        }
        // targetState is set even when nothing is playing, so a start() requested before
        // preparation is cancelled and onPrepared does not start playback.
        targetState = STATE_PAUSED;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		if (mediaPlayer != null) {
            return mediaPlayer.getAudioSessionId();
        }
        return 0;
	}

	@Override
	public void seekTo(int msec) {
        // Before preparation the position is only stored; onPrepared or surfaceChanged applies it
        // later.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
	}

	@Override
	public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        // When called during preparation, this only records the request; onPrepared or
        // surfaceChanged performs the actual start.
        targetState = STATE_PLAYING;
	}
	
	public void suspend() {
        isInPlaybackState();
	}
	
	public void resume() {
        // With no surface, a suspended player is marked RESUME for surfaceCreated to finish; in
        // the SUSPEND_UNSUPPORTED state the video is fully prepared again.
        if (surfaceHolder == null && currentState == STATE_SUSPEND) {
        	// wait until the surface is created
        	targetState = STATE_RESUME;
        } else if (currentState == STATE_SUSPEND_UNSUPPORTED) {
        	prepareVideo();
        }
    }
}
