/*
 * Plays a video packaged as a raw resource over the Unity player view on Android, with optional
 * image buttons and a seek bar, and reports back to Unity when playback ends. Callers use one
 * shared instance: set the Unity object name and the UnityPlayer, register controls with their
 * pixel offsets, then call playVideo, which builds the layout on the UI thread. Once the media is
 * prepared, a background thread posts work to a Handler every 20 ms to move the seek bar and
 * enforce an optional end position. The skip path, and a host pause while the video is playing,
 * both hide the video and controls, stop the polling thread, resume Unity and send
 * VideoDonePlaying to the named object.
 */
package com.dalveria.androidvideopluginprosps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

/**
 * Not an Android Activity itself; it holds the state of one playback at a time, shared between
 * UI-thread callbacks and the polling runnables.
 */
public class VideoPluginActivity {

    public static VideoPluginActivity n;
    /**
     * Created on first getInstance call, or replaced by setInstance.
     */
    public static VideoPluginActivity instance;

    /**
     * Target object for UnitySendMessage; it stays empty until setObjectName is called.
     */
    String objName = "";
    String movieName = "";
    String subs = "";

    /**
     * End of playback in milliseconds; -1 means play to the natural end, otherwise the polling
     * runnable pauses there and calls skip("Done").
     */
    int endPosition = -1;
    int currentPosition = 0;
    float[] pos = new float[2];
    boolean isPlayPauseButton = false;
    boolean isContentSet = false;
    boolean firstTime = true;
    /**
     * Seek bar maximum in milliseconds, computed in onPrepared as the playable span after
     * startPosition.
     */
    int duration = 0;
    int dumb = 0;

    /**
     * Pixel size applied directly as the seek bar's layout width and height.
     */
    int skHeight = 0;
    int skWidth = 0;

    /**
     * Each X/Y pair is a left/top margin from the layout's top-left corner, truncated to int when
     * applied.
     */
    float XSeek = 0;
    float YSeek = 0;

    float XPP = 0, YPP = 0;
    float XStop = 0, YStop = 0;
    float XSkip = 0, YSkip = 0;

    ImageButton playbtn;
    ImageButton pausebtn;
    ImageButton stopbtn;
    ImageButton skipbtn;
    SeekBar sk;

    VideoView vv;
    UnityPlayer mUnityPlayer;
    Handler mHandler;

    Thread thread = null;
    /**
     * Latches the first time polling reaches endPosition, so later ticks that still see the
     * position past the end do not pause and skip again.
     */
    boolean seekEnd = false;

    /**
     * The isadd flags are read only while playVideo builds its layout, so changing them afterwards
     * leaves the current playback unchanged.
     */
    boolean addVideo = false;
    boolean isaddplaypause = false;
    boolean isaddstop = false;
    boolean isaddskip = false;
    boolean isaddseekbar = false;

    boolean threadStarted = false;

    int layoutId;

    /**
     * Start offset in milliseconds; seek bar progress is measured relative to it.
     */
    int startPosition = 0;

    BitmapDrawable bd = null;

    boolean videoSkipped = false;

    public static VideoPluginActivity getInstance() {
        if (instance == null)
            instance = new VideoPluginActivity();

        return instance;
    }

    /**
     * Fetches the activity
     *
     * @return Current activity
     */
    public static Activity getActivity() {
        // Unity's current activity is the Context for every view created here and the source of
        // all resource lookups.
        return UnityPlayer.currentActivity;
    }

    public void setInstance(Object myInstance) {
        // Throws ClassCastException when the object is not a VideoPluginActivity.
        instance = (VideoPluginActivity) myInstance;
    }

    /**
     * Set the Unity native object name, used for messaging when the video is done.
     *
     * @param objectName
     */
    public void setObjectName(String objectName) {
        Log.d("NATIVE", "setObject " + objectName);
        objName = objectName;
    }

    public void maintainUnityPlayerState(UnityPlayer unityPlayer) {
        Log.d("NATIVE", "maintainUnityPlayerState");
        // Must be set before playVideo, onPause or skip run, since they call the player without a
        // null check.
        mUnityPlayer = unityPlayer;
    }

    /**
     * Acts only while the video is playing. It hides everything like skip but leaves the layout
     * attached and sends "Minimize" instead of a caller-chosen message.
     */
    public void onPause() {

        if (vv != null && vv.isPlaying()) {
            Log.d("NATIVE", "vv onPause");
            if (vv.getVisibility() == View.VISIBLE) {
                vv.setVisibility(View.GONE);
            }

            if (skipbtn != null) {
                if (skipbtn.getVisibility() == View.VISIBLE) {
                    skipbtn.setVisibility(View.GONE);
                }
            }

            if (stopbtn != null) {
                if (stopbtn.getVisibility() == View.VISIBLE) {
                    stopbtn.setVisibility(View.GONE);
                }
            }

            if (playbtn != null) {
                if (playbtn.getVisibility() == View.VISIBLE) {
                    playbtn.setVisibility(View.GONE);
                }
            }

            if (pausebtn != null) {
                if (pausebtn.getVisibility() == View.VISIBLE) {
                    pausebtn.setVisibility(View.GONE);
                }
            }

            if (sk != null) {
                if (sk.getVisibility() == View.VISIBLE) {
                    sk.setVisibility(View.GONE);
                }
            }
            mUnityPlayer.setVisibility(View.VISIBLE); //Enable Unity View
            videoSkipped = true;
            UnityPlayer.UnitySendMessage(objName, "VideoDonePlaying", "Minimize");
            // Interrupting wakes the polling thread's sleep with InterruptedException, which the
            // catch block absorbs, so its loop ends.
            thread.interrupt();
            mUnityPlayer.resume();
        }
    }

    public void onResume() {
    }

    /**
     * The add methods only record a flag and an offset; the views themselves are built in
     * playVideo.
     */
    public void addStopButton(float xPos, float yPos) {
        isaddstop = true;
        XStop = xPos;
        YStop = yPos;
    }

    public void addPlayPauseButton(float xPos, float yPos) {
        isaddplaypause = true;
        XPP = xPos;
        YPP = yPos;
    }

    public void addSkipButton(float xPos, float yPos) {
        isaddskip = true;
        XSkip = xPos;
        YSkip = yPos;
    }

    public void addSeekingBar(float xPos, float yPos, int seekBarWidth, int seekBarHeight) {
        isaddseekbar = true;
        XSeek = xPos;
        YSeek = yPos;

        skHeight = seekBarHeight;
        skWidth = seekBarWidth;
    }

    /**
     * The remove methods clear the flag only; controls already added to a running layout stay on
     * screen.
     */
    public void removePlayPauseButton() {
        isaddplaypause = false;
    }

    public void removeSkipButton() {
        isaddskip = false;
    }

    public void removeSeekingBar() {
        isaddseekbar = false;
    }

    public void removeStopButton() {
        isaddstop = false;
    }

    /**
     * Back is handled exactly like the skip button, reporting "Skip".
     */
    public void onBackPressed() {
        skip("Skip");
    }

    /**
     * videoName is looked up as a resource name under res/raw. All view work is posted to the UI
     * thread because Android views must be created and changed there.
     */
    public void playVideo(String videoName) {
        Log.d("NATIVE", "playVideo called");

        getActivity().runOnUiThread(new Runnable() {
            @TargetApi(18)
            public void run() {

                Log.d("NATIVE", "playVideo");
                //Main Layout here
                RelativeLayout relativeLayout = new RelativeLayout(getActivity());
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                //Add Video Seeking Bar

                sk = new SeekBar(getActivity());
                // The seek bar always exists, hidden unless requested, so the null checks in skip
                // and the polling runnable pass and progress updates still have a target.
                sk.setVisibility(View.GONE);

                if (isaddskip == true) {
                    skipbtn = new ImageButton(getActivity());
                    int imageId;
                    try {
                        // If this block throws, the return leaves the whole runnable, so no layout
                        // is added and Unity keeps showing.
                        imageId = getActivity().getResources().getIdentifier("avp_skip_button", "drawable", getActivity().getPackageName());
                        skipbtn.setBackgroundResource(imageId);

                    } catch (Exception ex) {
                        Log.d("NATIVE", "Can't Find the skip Image");
                        return;
                    }

                    RelativeLayout.LayoutParams skipButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    skipButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // For example, XSkip 20.7 and YSkip 40.2 place the button's top-left corner 20
                    // px from the left and 40 px from the top.
                    skipButtonParams.setMargins((int) XSkip, (int) YSkip, 0, 0);

                    skipbtn.setLayoutParams(skipButtonParams);

                    skipbtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            skip("Skip");
                        }
                    });
                }
                if (isaddplaypause == true) {

                    playbtn = new ImageButton(getActivity());
                    pausebtn = new ImageButton(getActivity());
                    int imageId;
                    try {
                        // Pause starts visible and play hidden, because the video begins playing
                        // as soon as it is set up.
                        imageId = getActivity().getResources().getIdentifier("avp_pause_button", "drawable", getActivity().getPackageName());
                        pausebtn.setBackgroundResource(imageId);
                    } catch (Exception ex) {
                        Log.d("NATIVE", "Can't Find the pause Image");
                        return;
                    }
                    try {
                        imageId = getActivity().getResources().getIdentifier("avp_play_button", "drawable", getActivity().getPackageName());
                        playbtn.setBackgroundResource(imageId);
                    } catch (Exception ex) {
                        Log.d("NATIVE", "Can't Find the play Image");
                        return;
                    }

                    RelativeLayout.LayoutParams paramsplaybtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    paramsplaybtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    paramsplaybtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // Play and pause share the same margins so they sit on top of each other and
                    // each click swaps which one is visible.
                    paramsplaybtn.setMargins((int) XPP, (int) YPP, 0, 0);
                    playbtn.setLayoutParams(paramsplaybtn);
                    playbtn.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams paramsPausebtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    paramsPausebtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    paramsPausebtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    paramsPausebtn.setMargins((int) XPP, (int) YPP, 0, 0);
                    pausebtn.setLayoutParams(paramsPausebtn);
                    pausebtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (vv != null) {
                                vv.pause();
                            }

                            pausebtn.setVisibility(View.GONE);
                            playbtn.setVisibility(View.VISIBLE);

                        }
                    });
                    playbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (vv != null) {
                                vv.start();
                            }

                            playbtn.setVisibility(View.GONE);
                            pausebtn.setVisibility(View.VISIBLE);

                        }
                    });

                }
                if (isaddstop == true) {
                    Log.d("NATIVE", "isaddstop");
                    stopbtn = new ImageButton(getActivity());
                    int imageId;
                    try {
                        imageId = getActivity().getResources().getIdentifier("avp_stop_button", "drawable", getActivity().getPackageName());
                        stopbtn.setBackgroundResource(imageId);
                    } catch (Exception ex) {
                        Log.d("NATIVE", "Can't Find the stop Image");
                        return;
                    }

                    RelativeLayout.LayoutParams stopButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    stopButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    stopButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    stopButtonParams.setMargins((int) XStop, (int) YStop, 0, 0);
                    stopbtn.setLayoutParams(stopButtonParams);
                    stopbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rewinds to the start of the file rather than to startPosition, then
                            // stays paused.
                            if (vv != null) {
                                vv.seekTo(0);
                                vv.pause();
                            }

                            // The play/pause buttons exist only when requested, so the flag guards
                            // against touching null buttons.
                            if (isaddplaypause == true) {
                                pausebtn.setVisibility(View.GONE);
                                playbtn.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }

                if (isaddseekbar == true) {
                    int seekTrack, seekButton, trackCovered, trackRemaining;
                    try {
                        seekTrack = getActivity().getResources().getIdentifier("seekbar_track_settings", "drawable", getActivity().getPackageName());
                        seekButton = getActivity().getResources().getIdentifier("seekbar_button_settings", "drawable", getActivity().getPackageName());
                        trackCovered = getActivity().getResources().getIdentifier("avp_seekbar_track_covered", "drawable", getActivity().getPackageName());
                        trackRemaining = getActivity().getResources().getIdentifier("avp_seekbar_track_remaining", "drawable", getActivity().getPackageName());
                    } catch (Exception ex) {
                        Log.d("NATIVE", "Can't Find the skip Image");
                        return;
                    }

                    RelativeLayout.LayoutParams seekparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    seekparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    seekparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // Explicit pixel size replaces the WRAP_CONTENT given to the constructor.
                    seekparams.width = skWidth;
                    seekparams.height = skHeight;

                    Log.d("size", String.valueOf(seekparams.height));
                    Log.d("size", String.valueOf(seekparams.width));

                    seekparams.setMargins((int) XSeek, (int) YSeek, 0, 0);
                    sk.setLayoutParams(seekparams);
                    sk.setVisibility(View.VISIBLE);
                    sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (vv != null && fromUser) {
                                // Progress is relative to startPosition, so with startPosition
                                // 5000 a drag to 1200 seeks to 6200 ms. The fromUser check ignores
                                // the polling thread's own setProgress calls.
                                vv.seekTo(startPosition + progress);
                            }
                        }
                    });
                }

                vv = new VideoView(getActivity());
                RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                videoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                videoViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // getIdentifier returns 0 when no such raw resource exists; that case is handled
                // below.
                int videoId = getActivity().getResources().getIdentifier(videoName, "raw", getActivity().getPackageName());
                Uri video = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + videoId);
                Log.d("NATIVE", video.toString());
                vv.setLayoutParams(videoViewParams);
                // Children added later are drawn above earlier ones, so the video goes in first
                // and the controls overlay it.
                relativeLayout.addView(vv);
                if (isaddskip == true) {
                    relativeLayout.addView(skipbtn);
                }
                if (isaddstop == true) {
                    relativeLayout.addView(stopbtn);
                }
                if (isaddplaypause == true) {
                    relativeLayout.addView(playbtn);
                    relativeLayout.addView(pausebtn);
                }

                if (isaddseekbar == true) {
                    relativeLayout.addView(sk);
                }

                // Only a found resource leads to playback; otherwise the layout is never attached.
                if (videoId != 0) {

                    // Unity is hidden and paused for as long as the video covers the screen.
                    mUnityPlayer.setVisibility(View.INVISIBLE);//Disable Unity View
                    getActivity().addContentView(relativeLayout, rlp);
                    vv.setVideoURI(video);
                    // Places the VideoView's surface above other surfaces in the window, such as
                    // Unity's rendering surface.
                    vv.setZOrderMediaOverlay(true);
                    vv.start();
                    mUnityPlayer.pause();
                    vv.seekTo(startPosition);

                    // Cleared for each new playback so the end-position check can fire again.
                    seekEnd = false;
                    seekbarThread();

                    vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // With an end position set, completion is left to the polling
                            // runnable, which reports the end there.
                            if (endPosition == -1)
                                skip("Done");
                        }
                    });

                } else {
                    // Nothing is shown and Unity receives no message in this case.
                    Log.d("Error", "File Name Does not exist");
                }

            }

        });
    }

    /**
     * The Handler is made on the calling thread, the UI thread when reached from playVideo, so
     * posted runnables touch views there. The thread is built here but only started in onPrepared.
     */
    public void seekbarThread() {
        Log.d("NATIVE", "INIT THREAD");

        mHandler = new Handler();
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // A 20 ms sleep gives roughly 50 progress updates per second.
                        Thread.sleep(20);
                        Log.d("NATIVE", "Thread is running");
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (endPosition != -1) {
                                    // For example, with endPosition 8000 a tick that reads 8020
                                    // sets seekEnd, seeks back to 8000, pauses and reports "Done".
                                    if (vv.getCurrentPosition() >= endPosition && seekEnd == false) {
                                        seekEnd = true;
                                        vv.seekTo(endPosition);
                                        vv.pause();
                                        skip("Done");
                                    }
                                }
                                if (sk != null && vv != null) {
                                    // With startPosition 5000 and the player at 6500 ms, progress
                                    // becomes 1500.
                                    sk.setProgress(vv.getCurrentPosition() - startPosition);
                                    Log.d("NATIVE", "Thread is running. Pos: " + vv.getCurrentPosition());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Reached on interrupt from skip or onPause, which ends the polling loop.
                    Log.d("NATIVE", "ERROR");
                }
            }
        };

        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Example: a 60000 ms file with startPosition 5000 gives 55000; an endPosition of
                // 20000 falls between 5000 and 55000, so duration becomes 15000. An endPosition
                // outside that range leaves 55000.
                duration = mp.getDuration();
                duration = duration - startPosition;
                if (endPosition != -1) {
                    if (endPosition <= duration && endPosition >= startPosition) {
                        duration = endPosition - startPosition;
                    }
                }


                // Progress 0 corresponds to startPosition, matching the offset used by the seek
                // listener and the polling runnable.
                sk.setMax(duration);
                sk.setProgress(0);
                // Seeking again here ensures playback starts at the offset once the media is
                // actually ready.
                vv.seekTo(startPosition);
                // Polling starts only once the media is prepared, so the posted runnables never
                // query a player that has no duration yet. The view prepares again when it comes
                // back from the background, and the thread is then already running.
                if (thread.getState() == Thread.State.NEW)
                    thread.start();
                Log.d("NATIVE", "thread.start()");
            }
        });
    }

    /**
     * Ends playback and tears down the layout. msg is passed as the VideoDonePlaying argument:
     * "Skip" from the button or back, "Done" from completion or the end position. vv and thread
     * must already exist, meaning playVideo has run as far as seekbarThread.
     */
    public void skip(String msg) {

        if (vv.getVisibility() == View.VISIBLE) {
            vv.setVisibility(View.GONE);
        }

        if (skipbtn != null) {
            if (skipbtn.getVisibility() == View.VISIBLE) {
                skipbtn.setVisibility(View.GONE);
            }
        }

        if (stopbtn != null) {
            if (stopbtn.getVisibility() == View.VISIBLE) {
                stopbtn.setVisibility(View.GONE);
            }
        }

        if (playbtn != null) {
            if (playbtn.getVisibility() == View.VISIBLE) {
                playbtn.setVisibility(View.GONE);
            }
        }

        if (pausebtn != null) {
            if (pausebtn.getVisibility() == View.VISIBLE) {
                pausebtn.setVisibility(View.GONE);
            }
        }

        if (sk != null) {
            if (sk.getVisibility() == View.VISIBLE) {
                sk.setVisibility(View.GONE);
            }
        }
        // Stopping the polling thread first means no new progress updates are posted for views
        // being removed.
        thread.interrupt();
        ((ViewGroup) getActivity().findViewById(android.R.id.content)).removeView((View) vv.getParent());
        // Unity resumes and becomes visible before it is told that the video finished.
        mUnityPlayer.resume();
        mUnityPlayer.setVisibility(View.VISIBLE); //Enable Unity View
        UnityPlayer.UnitySendMessage(objName, "VideoDonePlaying", msg);
    }

}
