/*
 * Drives an audio block: it inflates a media-controller layout, wires its buttons, and plays the
 * block's source through one MediaPlayer that it creates, prepares asynchronously and releases in
 * step with the activity lifecycle. getViewLayout builds the view and the player. The first
 * refreshView calls playAudio, and the onPrepared listener then starts the audio, seeks to the
 * saved position and shows the controls. The flags mStarted, mPaused and mStopped, together with
 * mCurrentPos, carry state across pause, stop and resume so playback can pick up where it left
 * off. A handler keeps calling setProgress, which updates the progress bar and time labels and
 * fires timed events from cue points loaded from a local database table.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.local.LocalDataSource;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.HttpManager;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.AudioBlock;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.settings.MediaFilterSetting;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.other.TimedMediaItem;
import com.zallelix.goggbridge.other.TimedMediaItemList;
import com.zallelix.goggbridge.other.VideoTimeTracker;
import com.zallelix.goggbridge.other.listener.OnKeyValueChangeListener;
import com.zallelix.goggbridge.util.Util;
import com.zallelix.goggbridge.util.VideoPojo;
import com.commonsware.cwac.task.AsyncTaskEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class AudioPlayerController extends BlockViewController {

    /**
     * Tag passed to every LogMgr call in this controller.
     */
    protected static String CLASS_TAG = AudioPlayerController.class.getSimpleName();

    /**
     * Message code the progress handler reacts to; handleMessage ignores any other code.
     */
    private static final int SHOW_PROGRESS = 2;
    // local folder in res path for audio resources
    private static final String LOCAL_AUDIO_PATH = "android.resource://com.zallelix.goggbridge/raw/";

    // extended character set key codes
    public static final int KEY_PAUSE = 119;
    public static final int KEY_PLAY = 207;
    public static final int KEY_NEXTSONG = 163;
    public static final int KEY_PREVIOUSSONG = 165;

    /**
     * Root view returned by getViewLayout; onResume also treats a non-null value as proof that the
     * view was built.
     */
    protected ViewGroup mControlLayout;
    /**
     * Playback position in milliseconds, saved on pause, stop, seek and completion. onPrepared
     * seeks here. A value equal to the duration marks a finished track for resumeMedia and
     * setProgress.
     */
    protected int mCurrentPos;

    /**
     * Starts true, but getViewLayout sets it false so the first refreshView calls playAudio.
     * Completion, stopLayer and onDestroy reset it to false so the source can be loaded again.
     */
    private boolean mStarted = true;
    /**
     * While true, onPrepared does not start playback; doPauseResume reads it to choose between
     * pausing and resuming.
     */
    private boolean mPaused = false;
    /**
     * Set by onStop, completion and stopLayer; onResume uses it, together with mPaused, to decide
     * whether to restart playback.
     */
    private boolean mStopped = false;
    /**
     * When set through setIsLayer, onPause and onStop leave playback running.
     */
    private boolean mIsLayer = false;
    /**
     * Set once showControls has made the layout visible; the progress handler reschedules itself
     * only while it is true.
     */
    private boolean mIsShowingControl;

    /**
     * Source as last read in refreshView; it is reported to tracking on completion and on error.
     */
    private String mUrl;
    private boolean mAutoPlay = false;
    /**
     * When non-null, names a layer that onPrepared removes from the context before starting
     * playback.
     */
    private String mLoadingLayerId;

    /**
     * The single player instance. It is null after stopAudio, and createAudioView or playAudio
     * creates a new one when needed.
     */
    private MediaPlayer mMediaPlayer;

    private TextView mEndTime, mCurrentTime;
    /**
     * mFormatter writes into this builder, and stringForTime clears it before each use, so one
     * pair serves every time label.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    /**
     * While true, setProgress returns 0 without touching the views and the handler stops
     * rescheduling.
     */
    private boolean mDragging;

    private ProgressBar mProgress;

    /**
     * Cue points built by initTimedItems; stays null when the block has no timed data source.
     */
    protected TimedMediaItemList list;

    /**
     * Set by logError; the next doPauseResume then discards the player and rebuilds it through
     * onResume instead of toggling.
     */
    private boolean mHadAudioError;

    /**
     * Accumulates seconds of playback; it is started and paused alongside the player and reported
     * with each tracking event.
     */
    private VideoTimeTracker mTimeTracker = new VideoTimeTracker();

    public AudioPlayerController(Block block) {
        super(block);
    }

    @Override
    public AudioBlock getBlock() {
        return (AudioBlock) block;
    }

    /**
     * Registers this controller with the activity, builds the controls and the player, and returns
     * the layout. Playback itself begins later in refreshView, because mStarted is set false here.
     */
    @Override
    public View getViewLayout(AppViewControllerActivity context) {
        context.addCallbackController(this);
        context.setAudioController(this);

        // With global time sync on, the shared audioPlaySpeed value drives playback: 0 pauses and
        // any other value resumes.
        if (getBlock().isGlobalTimeSync()) {
            context.addKeyChangedListener("audioPlaySpeed",
                    new OnKeyValueChangeListener() {

                        @Override
                        public void valueChanged(int newValue, int range) {
                            if (newValue == 0) {
                                pauseMedia();
                            } else {
                                resumeMedia();
                            }
                        }
                    });
        }

        LayoutInflater inflate = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mControlLayout = (ViewGroup) inflate.inflate(R.layout.media_controller,
                null);
        // initControllerView needs the inflated mControlLayout. createAudioView reads the block's
        // control mode to decide whether to attach a buffering listener.
        initTimedItems();
        initControllerView();
        createAudioView();

        mStarted = false;

        if (((AudioBlock) block).showControlsNone()) {
            mAutoPlay = true;
        }

        // Fill the layout
        setLayoutBackground(context, mControlLayout, block);
        return mControlLayout;
    }

    /**
     * Reads the source on every call, but calls playAudio only while mStarted is false, so
     * repeated refreshes do not reload the player. Because preparation is asynchronous, isPlaying
     * is normally still false right after playAudio, and onPrepared sets the flags instead.
     */
    @Override
    public void refreshView() {
        mUrl = ((AudioBlock) block).getSource();

        if (!mStarted) {
            playAudio(mUrl);
            mStarted = true;
            if (mMediaPlayer.isPlaying()) {
                mStopped = false;
                mPaused = false;
            }
        }

        // A player that is paused but not stopped is toggled, which resumes it from mCurrentPos.
        if (mPaused && !mStopped) {
            doPauseResume();
        }
    }

    /**
     * Pauses through doPauseResume unless the block plays in the background or this is a layer.
     * The mStarted check skips a player that refreshView has not started yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getBlock().playInBackground() == false && !mIsLayer) {
            if (mMediaPlayer.isPlaying() && mStarted) {
                doPauseResume();
            }
        }
    }

    /**
     * Marks playback stopped and releases the player. mStarted is left unchanged, so onResume has
     * to rebuild the player and clear mStarted itself.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getBlock().playInBackground() == false && !mIsLayer) {
            mStopped = true;
            stopAudio();
        }
    }

    /**
     * Clears the pause and start flags before releasing the player, so a later refresh loads the
     * source again from mCurrentPos. The layer flag is not consulted here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getBlock().playInBackground() == false) {
            mPaused = false;
            mStarted = false;
            stopAudio();
        }
    }

    /**
     * Acts only after the view exists and playback was paused or stopped. A released player is
     * recreated and mStarted cleared, so refreshView calls playAudio again and onPrepared seeks
     * back to mCurrentPos.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getBlock().playInBackground() == false && mControlLayout != null) {
            if (mPaused || mStopped) {
                // restart only if audio is set to stop upon user leaving
                if (mMediaPlayer == null) {
                    createAudioView();
                    mStarted = false;
                    mPaused = false;
                }
                refreshView();
            }
        }
    }

    /**
     * Returns false once the player has been released.
     */
    public boolean isPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    /**
     * Saves the position only while playing, because a paused player already stored it in
     * pauseMedia. The player is stopped, reset and released, and the field is cleared so later
     * calls see no player. Does nothing when the block plays in the background.
     */
    public void stopAudio() {
        if (getBlock().playInBackground() == false && mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mCurrentPos = mMediaPlayer.getCurrentPosition();
                mTimeTracker.pause();
            }
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();

            mMediaPlayer = null;
        }
    }

    /**
     * Clearing mStarted makes the next refreshView load the source again.
     */
    public void stopLayer() {
        mStopped = true;
        mStarted = false;
        stopAudio();
    }


    /**
     * Handles any playback error: it resets a playing player, pauses the time tracker and shows a
     * dialog that cannot be cancelled. Dismissing the dialog reports the error to tracking and
     * sends playbackFailure, then done, to the block. Returning true tells MediaPlayer the error
     * was handled, so it does not also call the completion listener.
     */
    protected boolean logError(MediaPlayer mediaPlayer) {

        // doPauseResume reads this to force a rebuild on the next play press.
        mHadAudioError = true;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }

        mTimeTracker.pause();

        AlertDialog d = new AlertDialog.Builder(mContext)
                .setTitle(R.string.media_error_title)
                .setMessage("There was an issue playing back the audio.")
                .setNegativeButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();

                                TrackingMgr.getInstance().logVideoError(mUrl,
                                        getBlock().getReportingValue(),
                                        mTimeTracker.getSecondsViewed());

                                boolean isHandled = AudioPlayerController.this.block
                                        .handleEvent(
                                                AudioPlayerController.this.mContext,
                                                "playbackFailure",
                                                null);

                                if (block != null) {
                                    isHandled = AudioPlayerController.this.block
                                            .handleEvent(
                                                    AudioPlayerController.this.mContext,
                                                    "done", null);
                                }

                                // An unhandled end is logged only in ad hoc builds.
                                if (!isHandled
                                        && AppResource.getInstance()
                                                .isAdHocBuild()) {
                                    LogMgr.info(CLASS_TAG,
                                            "Audio ended but no Event occured.");
                                }
                            }
                        })
                .setCancelable(false).create();

        mContext.showDialog(1234567, d);
        return true;
    }

    /**
     * Creates a player only if none exists but always reattaches the listeners, so a second call
     * on an existing player just replaces them.
     */
    protected void createAudioView() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return logError(mp);
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                TrackingMgr.getInstance().logVideoEnd(mUrl,
                        getBlock().getReportingValue(),
                        mTimeTracker.getSecondsViewed());
                // Setting mCurrentPos to the duration marks the track as finished: resumeMedia
                // then restarts from the beginning, and setProgress stops firing timed events.
                mCurrentPos = mp.getDuration();
                mPaused = true;
                mStarted = false;
                mStopped = true;

                block.handleEvent(mContext, "playbackSuccess", null);

                if (block != null) {
                    block.handleEvent(mContext, "done", null);
                }
            }
        });

        // Skipped while mPaused is true, so a player prepared during a pause waits for a later
        // resume. Otherwise the saved position is clamped to the duration, playback starts and
        // seekTo jumps to that position; for example, after a stop at 42000 ms the new player
        // starts and seeks to 42000.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                if (!mPaused) {
                    if (mCurrentPos > mp.getDuration()) {
                        mCurrentPos = mp.getDuration();
                    }

                    if (mLoadingLayerId != null) {
                        mContext.removeLayer(mLoadingLayerId);
                    }

                    mp.start();
                    mTimeTracker.start();

                    if (mCurrentPos > 0) {
                        mp.seekTo(mCurrentPos);
                    }

                    showControls();

                    // The flags change only if the player actually reports playing after start.
                    if (mMediaPlayer.isPlaying()) {
                        mPaused = false;
                        mStarted = true;
                        mStopped = false;
                    }

                    block.handleEvent(mContext, "play", null);
                }
            }
        });

        // Buffering is shown only when the full controls with a progress bar are in use.
        if (!getBlock().showControlsNone()
                && !getBlock().showControlsPlayOnly()) {
            mMediaPlayer
                    .setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                        @Override
                        public void onBufferingUpdate(MediaPlayer mp,
                                int percent) {
                            if (mProgress != null) {
                                // The buffering percent, 0 to 100, is scaled to the bar's 0 to
                                // 1000 range; for example, 45 percent becomes 450.
                                mProgress.setSecondaryProgress(percent * 10);
                            }
                        }
                    });
        }
    }

    /**
     * Reports a cancel, then sends playbackCancel and, if the activity is still alive, done;
     * either handler returning true counts as handled. If neither handles it, the current activity
     * is cleared and finished. Returns whether the block handled the back press.
     */
    public boolean handleBackHit() {

        // Tracking
        TrackingMgr.getInstance().logVideoCancelled(
                ((AudioBlock) block).getSource(),
                ((AudioBlock) block).getReportingValue(),
                mTimeTracker.getSecondsViewed());

        boolean isHandled = block.handleEvent(mContext,
                "playbackCancel", null);
        if (mContext != null && !mContext.isFinishing()) {
            if (block.handleEvent(mContext, "done", null)) {
                isHandled = true;
            }
        }

        if (isHandled == false) {
            AppResource.getInstance().setCurrentActivity(null);
            mContext.finish();
        }

        return isHandled;
    }

    /**
     * Maps local URLs to the expansion-file content provider or to a raw resource. Other URLs are
     * optionally tokenized and then resolved on a background task before the player receives a
     * data source. In the local and resolved cases the player is prepared asynchronously and
     * onPrepared starts it. An IOException while setting the source shows the error dialog through
     * logError.
     */
    private void playAudio(String path) {

        if (mMediaPlayer == null) {
            createAudioView();
        }

        if (mMediaPlayer != null) {
            try {
                if (!TextUtils.isEmpty(path) && Util.isLocalFileURL(path)) {
                    // local file path
                    if (AppResource.getInstance().getApp()
                            .usesExpansionFile()) {
                        // With an expansion file, the path is appended unchanged to the provider's
                        // content URI.
                        path = String
                                .format("%s/%s",
                                        "content://com.zallelix.goggbridge.services.provider.ZipFileContentProvider",
                                        path);
                    } else {
                        // replace "/" with "_" as this is the convention the helper class uses to copy local resources to the
                        // devices resource folder (e.g. Assets/local_data_testAudio_mp3)
                        if (path.startsWith("local_data_")) {
                            // Only the first slash is replaced; for example,
                            // local_data_sounds/intro.mp3 becomes local_data_sounds_intro.mp3.
                            path = path.replaceFirst("/", "_");
                        }

                        // The extension after the last dot is dropped and the name is appended to
                        // the raw resource path, so the example above ends in
                        // raw/local_data_sounds_intro.
                        path = String.format("%s%s", LOCAL_AUDIO_PATH,
                                path.substring(0, path.lastIndexOf(".")));
                    }

                    if (LogMgr.isLoggable(Log.DEBUG)) {
                        LogMgr.debug(CLASS_TAG, "Local Path: " + path);
                    }

                    mMediaPlayer.setDataSource(mContext, Uri.parse(path));
                    mMediaPlayer.prepareAsync();
                    if (LogMgr.isLoggable(Log.INFO)) {
                        LogMgr.info(
                                CLASS_TAG,
                                String.format("Audio Local Url requested %s",
                                        path));
                    }
                } else {
                    // Akamai streams need a tokenized url
                    if (getBlock().usesAkamai()) {
                        // The block's usesAkamai flag makes Util rewrite the URL before it is
                        // resolved.
                        path = Util.getAkamaiTokenUrl(mContext, path);
                    }

                    if (LogMgr.isLoggable(Log.INFO)) {
                        LogMgr.info(CLASS_TAG, "Audio Url Original: " + path);
                    }

                    // A non-empty URL is resolved off the main thread by RetrieveUrlTask, which
                    // sets the source and prepares asynchronously. An empty one goes straight to
                    // the player with a blocking prepare.
                    if (!TextUtils.isEmpty(path)) {
                        new RetrieveUrlTask().execute(path);
                    } else {
                        mMediaPlayer.setDataSource(path);
                        mMediaPlayer.prepare();
                    }
                }
            } catch (IOException e) {
                LogMgr.error(CLASS_TAG, String.format("Audio Path: %s", path), e);
                logError(null);
            }
        }
    }

    /**
     * Updates the bar and time labels from the player and fires timed cue events. Returns the
     * position in whole seconds, or 0 when there is no player or the user is dragging. Once
     * mCurrentPos has reached the duration, or the duration is not positive, the bar is drawn
     * full.
     */
    protected int setProgress() {
        if (mMediaPlayer == null || mDragging) {
            return 0;
        }
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        if (mProgress != null) {
            if (duration > 0 && mCurrentPos < duration) {
                // The bar works on a 0 to 1000 scale: at 30000 ms of 120000 ms, pos = 1000 * 30000
                // / 120000 = 250. Long arithmetic keeps 1000 * position from overflowing an int on
                // long tracks.
                long pos = 1000L * position / duration;
                if (pos < 1000) {
                    mProgress.setProgress((int) pos);
                }
            } else {
                mProgress.setProgress(1000);
            }
        }

        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }

        if (mCurrentTime != null) {
            // When the saved position exceeds the duration the player reports, the label shows the
            // saved position instead of the player's.
            if (mCurrentPos > duration) {
                mCurrentTime.setText(stringForTime(mCurrentPos));
            } else {
                mCurrentTime.setText(stringForTime(position));
            }
        }

        int second = position / 1000;

        // Cue checks are skipped once mCurrentPos equals the duration. When the list reports a new
        // item for this second, its variables are copied into the global dictionary before the
        // timed event fires, so event handlers see the new values.
        if (list != null && mCurrentPos != duration) {
            TimedMediaItem currentItem = list.checkItemChangeForTime(second);

            if (currentItem != null) {
                for (String key : currentItem.getVarValueMap().keySet()) {
                    DictMgr.getInstance().setDictValue(key,
                            currentItem.getVarValueMap().get(key));
                }
                block.handleEvent(mContext, "timed", null);
            }
        }

        return second;
    }

    /**
     * Builds the cue-point list from a local table. One query selects the in-point column plus one
     * column per MediaFilterSetting, with up to two optional equality filters, sorted by in-point.
     * Each row becomes an item that maps each setting's variable to that row's column value. Each
     * item's out-point is the next item's in-point, and the last item's is -1; for example,
     * in-points 0, 30 and 75 give out-points 30, 75 and -1.
     */
    public void initTimedItems() {
        AudioBlock block = (AudioBlock) this.block;

        // Make sure we have a media source to extract timelinetems
        DataSourcePath path = block.getTimedDataSource();

        if (path == null) {
            return;
        }

        DataSourcePath inPointPath = block.getTimedInPt();
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append("\"").append(inPointPath.getColumn()).append("\"");
        List<Setting> settings = block.getSettings();
        // Every setting is cast to MediaFilterSetting, and the column order here must match the
        // read order in the cursor loop below.
        for (Setting setting : settings) {
            MediaFilterSetting f = (MediaFilterSetting) setting;
            sql.append(", \"").append(f.getColumnName()).append("\"");
        }

        sql.append(" FROM ").append(path.getTable());

        String filterColumn = block.getFilterCol();
        String filterValue = block.getFilterValue();
        if (!TextUtils.isEmpty(filterColumn)
                && !TextUtils.isEmpty(filterValue)) {
            // quotes in values are escaped to keep the literal intact
            sql.append(" WHERE ").append(filterColumn).append(" = '")
                    .append(filterValue.replace("'", "''")).append("'");
            filterColumn = block.getFilterCol2();
            filterValue = block.getFilterValue2();
            if (!TextUtils.isEmpty(filterColumn)
                    && !TextUtils.isEmpty(filterValue)) {
                sql.append(" AND ").append(filterColumn).append(" = '")
                        .append(filterValue.replace("'", "''")).append("'");
            }

        }

        sql.append(" ORDER BY \"").append(inPointPath.getColumn()).append("\"");

        LocalDataSource ds = (LocalDataSource) AppResource
                .getDataSourceWithDataSourcePath(path);

        list = new TimedMediaItemList();

        // A null cursor leaves the list empty but non-null, so setProgress still consults it.
        Cursor cursor = ds.getDatabase().executeQuery(sql.toString());

        if (cursor != null) {
            List<Integer> triggerOuts = new ArrayList<Integer>();
            boolean isFirst = true;
            while (cursor.moveToNext()) {
                TimedMediaItem item = new TimedMediaItem();
                int columnIndex = 0;

                int triggerIn = cursor.getInt(columnIndex++);
                for (Setting setting : settings) {
                    MediaFilterSetting f = (MediaFilterSetting) setting;
                    String var = f.getColumnValueVariable();
                    String columnValue = cursor.getString(columnIndex++);
                    item.addVarValue(var, columnValue);
                }

                item.setTriggerPtIn(triggerIn);

                list.add(item);
                // The first row's in-point is not collected, so triggerOuts is shifted by one
                // against the list: entry n holds the in-point of item n + 1.
                if (!isFirst) {
                    triggerOuts.add(triggerIn);
                } else {
                    isFirst = false;
                }
            }

            cursor.close();

            int count = 0;
            for (TimedMediaItem item : list) {
                if (count + 1 == list.size()) {
                    item.setTriggetPtOut(-1);
                } else {
                    item.setTriggetPtOut(triggerOuts.get(count++));
                }
            }
        }
    }

    /**
     * Looks up each control in the inflated layout and shows or hides it according to the block's
     * control mode. Volume mode hides pause, fast forward and rewind. Play/pause-only hides the
     * seek buttons. Play-only also hides the progress bar and time bar. A custom play image brings
     * in a separate play button, and showPauseOrPlayButton then swaps its visibility with the
     * pause button's.
     */
    protected void initControllerView() {
        boolean showVolume = getBlock().showControlsVolume();
        boolean showPlayOnly = getBlock().showControlsPlayOnly();

        ImageButton mPauseButton = (ImageButton) mControlLayout
                .findViewById(R.id.pause);

        if (showVolume) {
            mPauseButton.setVisibility(View.GONE);
        } else {
            if (mPauseButton != null) {
                mPauseButton.requestFocus();
                mPauseButton.setOnClickListener(mPauseListener);
            }
        }

        if (((AudioBlock) block).getPlayImgResId() > 0) {
            // look for button
            ImageButton view = (ImageButton) mControlLayout
                    .findViewById(R.id.play);
            if (view != null) {
                view.setOnClickListener(mPauseListener);
                view.setBackgroundResource(((AudioBlock) block)
                        .getPlayImgResId());
            }
            if (mPauseButton != null) {
                mPauseButton
                        .setImageResource(android.R.drawable.ic_media_pause);
            }
        }

        ImageButton mFfwdButton = (ImageButton) mControlLayout
                .findViewById(R.id.ffwd);
        if (showVolume || showPlayOnly) {
            mFfwdButton.setVisibility(View.GONE);
        } else {
            if (mFfwdButton != null) {
                mFfwdButton.setOnClickListener(mFfwdListener);
            }
        }

        ImageButton mRewButton = (ImageButton) mControlLayout
                .findViewById(R.id.rew);
        if (mRewButton != null) {
            if (showVolume || showPlayOnly) {
                mRewButton.setVisibility(View.GONE);
            } else {
                if (mRewButton != null) {
                    mRewButton.setOnClickListener(mRewListener);
                }
            }
        }

        mProgress = (ProgressBar) mControlLayout
                .findViewById(R.id.mediacontroller_progressbar);
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
            // setProgress and the buffering listener both assume this 0 to 1000 scale.
            mProgress.setMax(1000);

            AudioBlock b = (AudioBlock) block;
            int backgroundColor = b.getProgressBGColor();
            int progressColor = b.getProgressColor();
            // A non-zero progress color switches to the audioplayer_progress drawable, then
            // recolors its background layer and the gradient inside its scaled progress layer; the
            // casts depend on that drawable's layer structure.
            if (progressColor != 0) {
                mProgress
                        .setProgressDrawable(mContext.getResources()
                                .getDrawable(R.drawable.audioplayer_progress));

                GradientDrawable drawable1 = (GradientDrawable) ((LayerDrawable) mProgress
                        .getProgressDrawable())
                        .findDrawableByLayerId(android.R.id.background);
                drawable1.setColor(backgroundColor);

                ScaleDrawable sd = (ScaleDrawable) ((LayerDrawable) mProgress
                        .getProgressDrawable())
                        .findDrawableByLayerId(android.R.id.progress);
                GradientDrawable drawable2 = (GradientDrawable) sd.getDrawable();
                drawable2.setColor(progressColor);
            }

        }
        mEndTime = (TextView) mControlLayout.findViewById(R.id.time);
        mCurrentTime = (TextView) mControlLayout.findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        boolean isReducedControls = ((AudioBlock) block)
                .showControlsPlayPauseOnly();
        boolean isPlayOnly = ((AudioBlock) block).showControlsPlayOnly();

        if (isReducedControls || isPlayOnly) {
            mControlLayout.findViewById(R.id.ffwd).setVisibility(View.GONE);
            mControlLayout.findViewById(R.id.rew).setVisibility(View.GONE);
        }

        if (isPlayOnly) {
            View view = mControlLayout
                    .findViewById(R.id.mediacontroller_progressbar);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            view = mControlLayout.findViewById(R.id.media_time_bar);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // remove background for pure audio player view
        int fillColor = block.getFillColor();
        // A fill color of 0 is treated as none, and the controller panel is made transparent.
        if (fillColor == 0) {
            View mediaView = mControlLayout
                    .findViewById(R.id.media_controller);
            if (mediaView != null) {
                mediaView.setBackgroundColor(0);
            }
        }
    }

    /**
     * Drives the periodic progress refresh. Each SHOW_PROGRESS message updates the views and,
     * while the controls are shown, the user is not dragging and the player is playing, schedules
     * the next message. The delay is 1000 minus the value setProgress returns modulo 1000; for
     * example, 970 ms when it returns 30.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the player has been released are dropped.
            if (mMediaPlayer == null) {
                return;
            }

            switch (msg.what) {
            case SHOW_PROGRESS:
                int pos = setProgress();
                if (!mDragging && mIsShowingControl
                        && mMediaPlayer.isPlaying()) {
                    msg = obtainMessage(SHOW_PROGRESS);
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                }
                break;
            }
        }
    };

    /**
     * Unless the block hides its controls, refreshes the play/pause state and makes the layout
     * visible. The showControl event fires only the first time. The call then starts the progress
     * loop.
     */
    private void showControls() {
        if (!getBlock().showControlsNone()) {
            updatePausePlay();
            if (mIsShowingControl == false) {
                if (mControlLayout != null) {
                    mControlLayout.setVisibility(View.VISIBLE);
                    // fire event
                    block.handleEvent(mContext, "showControl", null);
                }
                mIsShowingControl = true;
            }

            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    /**
     * With a custom play image, the pause and play buttons are toggled by visibility; otherwise
     * the single pause button swaps between the platform play and pause icons.
     */
    private void showPauseOrPlayButton(boolean showPause) {
        setProgress();
        if (mControlLayout != null) {
            ImageButton button = (ImageButton) mControlLayout
                    .findViewById(R.id.pause);
            if (button != null) {
                int pauseVisibility = View.GONE;
                int playVisibility = View.VISIBLE;
                int imageId = android.R.drawable.ic_media_play;
                if (showPause) {
                    pauseVisibility = View.VISIBLE;
                    playVisibility = View.GONE;
                    imageId = android.R.drawable.ic_media_pause;
                }

                int playId = ((AudioBlock) block).getPlayImgResId();
                if (playId > 0) {
                    button.setVisibility(pauseVisibility);
                    button = (ImageButton) mControlLayout
                            .findViewById(R.id.play);
                    if (button != null) {
                        button.setVisibility(playVisibility);
                    }

                } else {
                    button.setImageResource(imageId);
                }
            }
        }
    }

    /**
     * Picks the button from the player's actual state. It is called from showControls inside
     * onPrepared, where the player exists.
     */
    private void updatePausePlay() {
        setProgress();
        if (mControlLayout != null) {
            if (mMediaPlayer.isPlaying()) {
                showPauseOrPlayButton(true);
            } else {
                showPauseOrPlayButton(false);
            }
        }
    }

    /**
     * Steps back 5 seconds from the live position and clamps at 0; for example, 3200 ms becomes 0
     * and 20000 ms becomes 15000.
     */
    public void rewindAudio() {
        if (mMediaPlayer != null
                && (mCurrentPos > 0 || mMediaPlayer.getCurrentPosition() > 0)) {
            if (mCurrentPos < mMediaPlayer.getDuration()) {
                mCurrentPos = mMediaPlayer.getCurrentPosition();
                mCurrentPos -= 5 * 1000; // milliseconds
                if (mCurrentPos < 0) {
                    mCurrentPos = 0;
                }
            }
            mMediaPlayer.seekTo(mCurrentPos);
            setProgress();
        }
    }

    /**
     * Steps forward 5 seconds when the app reports isIris and 15 seconds otherwise, clamped to the
     * duration; for example, 110000 ms in a 120000 ms track becomes 120000. Does nothing once
     * mCurrentPos has reached the duration.
     */
    public void fastForwardAudio() {
        if (mMediaPlayer != null && mCurrentPos < mMediaPlayer.getDuration()) {
            mCurrentPos = mMediaPlayer.getCurrentPosition();

            if (mCurrentPos < mMediaPlayer.getDuration()) {
                if (AppResource.getInstance().getApp().isIris()) {
                    mCurrentPos += 5 * 1000; // milliseconds
                } else {
                    mCurrentPos += 15 * 1000; // milliseconds
                }

                if (mCurrentPos > mMediaPlayer.getDuration()) {
                    mCurrentPos = mMediaPlayer.getDuration();
                }

                mMediaPlayer.seekTo(mCurrentPos);
                setProgress();
            }
        }
    }

    /**
     * The pause button and the custom play button share this listener, and both toggle playback.
     */
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
        }
    };

    private View.OnClickListener mRewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rewindAudio();
        }
    };

    private View.OnClickListener mFfwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fastForwardAudio();
        }
    };

    /**
     * Stores the position so that a later stop, release and re-prepare can seek back to it, then
     * shows the play button.
     */
    public void pauseMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mTimeTracker.pause();
            mCurrentPos = mMediaPlayer.getCurrentPosition();
            mPaused = true;
            showPauseOrPlayButton(false);
        }
    }

    /**
     * A finished track, with mCurrentPos at the duration, is restarted from the player's start,
     * and the flags are set only if it reports playing. Otherwise playback continues, the time
     * tracker restarts and the progress loop starts again. In both cases the pause button is
     * shown.
     */
    public void resumeMedia() {
        if (mMediaPlayer == null) {
            return;
        }
        if (mCurrentPos == mMediaPlayer.getDuration()) {
            mCurrentPos = 0;
            mMediaPlayer.start();
            mStarted = true;
            if (mMediaPlayer.isPlaying()) {
                mStopped = false;
                mPaused = false;
            }
        } else {
            mMediaPlayer.start();
            mTimeTracker.start();
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
            mPaused = false;
        }
        showPauseOrPlayButton(true);
    }

    /**
     * After an error, the player is released and onResume recreates it and calls refreshView,
     * which replays the source from mCurrentPos; mPaused is set first so that onResume passes its
     * paused-or-stopped check. Without an error, it toggles based on mPaused.
     */
    public void doPauseResume() {

        if (mHadAudioError) {
            mHadAudioError = false;
            mPaused = true;
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            onResume();
        } else if (mMediaPlayer != null) {
            if (mPaused == false) {
                pauseMedia();
            } else {
                resumeMedia();
            }
        }
    }

    /**
     * Formats milliseconds as mm:ss, or as h:mm:ss from one hour on; for example, 3725000 ms gives
     * 1:02:05 and 65000 ms gives 01:05. Sub-second remainders are truncated.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds)
                    .toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Resolves the stream URL on a background thread through HttpManager.getRedirect. Back on the
     * main thread it sets the result as the data source and prepares asynchronously, so onPrepared
     * starts playback. Nothing is set if the player was released or the activity began finishing
     * in the meantime, and an IOException here is only logged.
     */
    class RetrieveUrlTask extends AsyncTaskEx<String, Void, VideoPojo> {
        @Override
        protected VideoPojo doInBackground(String... params) {
            String videoUrl = params[0];
            VideoPojo videoPojo = HttpManager.getRedirect(mContext, videoUrl);
            return videoPojo;
        }

        @Override
        public void onPostExecute(VideoPojo videoPojo) {
            String videoUrl = videoPojo.getUrl();

            if (mMediaPlayer != null && mContext != null
                    && !mContext.isFinishing()) {
                try {
                    if (!TextUtils.isEmpty(videoUrl)) {
                        mMediaPlayer.setDataSource(mContext, Uri.parse(videoUrl));
                    } else {
                        mMediaPlayer.setDataSource(videoUrl);
                    }
                    mMediaPlayer.prepareAsync();
                    if (LogMgr.isLoggable(Log.INFO)) {
                        LogMgr.info(CLASS_TAG,
                                String.format("Audio Url requested %s", videoUrl));
                    }

                } catch (IOException e) {
                    LogMgr.error(CLASS_TAG,
                            String.format("Audio Path: %s", videoUrl), e);
                }
            }
        }
    }

    /**
     * Layer players keep playing through onPause and onStop; stopLayer stops them explicitly.
     */
    public void setIsLayer(boolean isLayer) {
        this.mIsLayer = isLayer;
    }

    /**
     * Set by onStop, completion and stopLayer; cleared when the player reports playing after a
     * start or resume.
     */
    public boolean isStopped() {
        return mStopped;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isPaused() {
        return mPaused;
    }
}
