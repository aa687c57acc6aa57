/*
 * Plays an RTSP camera stream through LibVLC on a full-screen screen and offers up to three
 * buttons that ask the SetOutputStatus service to switch outputs. onCreate reads the stream URL,
 * camera name, output ids and names from the launching intent, wires a portrait and a landscape
 * button to each output, and starts playback, with player events arriving in onEvent. togglePgm
 * records the output id in pendingOperations and registers a local broadcast receiver; the
 * service's reply re-enables that output's buttons, drops the id, and unregisters the receiver
 * once nothing is pending. onPause stops playback, releases the player and LibVLC, and finishes
 * the activity, so a return to this screen always goes through onCreate again.
 */
package lt.lanlelin.protegus2.rtsp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus2.R;
import lt.lanlelin.protegus2.Settings;
import lt.lanlelin.protegus2.services.SetOutputStatus;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Activity which opens RTSP Camera Stream Video and allows to manage the PGM outputs linked to this camera
 */
public class VideoPreviewActivity extends Activity implements MediaPlayer.EventListener {

    /**
     * Created in onCreate and released in onPause, after the player that was built from it.
     */
    private LibVLC libVlc;
    /**
     * Built from libVlc in onCreate; stopped, detached and released in onPause before libVlc is
     * released.
     */
    private MediaPlayer mediaPlayer;
    private ProgressBar videoLoadingPb;
    private Button pgm1p;
    private Button pgm1l;
    private Button pgm2p;
    private Button pgm2l;
    private Button pgm3p;
    private Button pgm3l;
    /**
     * Flipped by the fullscreen button: true locks the screen to landscape, false hands
     * orientation back to the sensor.
     */
    private boolean fullScreenMode;
    /**
     * Ids of the outputs bound to the first, second and third button pair, left at 0 when fewer
     * ids were passed in; the receiver compares a reply's target id against these to decide which
     * pair to re-enable.
     */
    private int pgm1Id = 0;
    private int pgm2Id = 0;
    private int pgm3Id = 0;
    /**
     * Null while no receiver is registered; start and stop use it as the registration flag, so the
     * receiver is registered at most once at a time.
     */
    private PgmStatusReceiver pgmStatusReceiver;
    /**
     * Output ids with a request in flight; togglePgm returns early for an id already here, so each
     * id appears at most once.
     */
    private List<Integer> pendingOperations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        fullScreenMode = false;
        // Hides the status and navigation bars with sticky immersive flags so the video can use
        // the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // Whenever the FULLSCREEN flag is found cleared, meaning the bars came back, they are
        // hidden again after a delay.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                (
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN  ) == 0)
                                {
                                    // Interval and total are both 3000 ms, so onFinish runs once
                                    // after three seconds and onTick does nothing.
                                    new CountDownTimer(3000, 3000) {
                                        public void onTick(long millisUntilFinished) {}

                                        public void onFinish() {
                                            getWindow().getDecorView().setSystemUiVisibility(
                                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                            View.SYSTEM_UI_FLAG_LOW_PROFILE |
                                                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                            View.SYSTEM_UI_FLAG_IMMERSIVE |
                                                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                            );
                                        }
                                    }.start();
                                }
                            }
                        }
                );

        Intent intent = getIntent();
        // Need some space for pgm requests
        pendingOperations = new ArrayList<>();

        final String rtspUrl = intent.getStringExtra("rtspUrl");
        final String cameraName = intent.getStringExtra("cameraName");
        // The pgmIds extra must be present, since its length is read directly below; pgmNames is
        // read at the same indexes, so it needs at least as many entries as pgmIds.
        final int[] pgmIds = intent.getIntArrayExtra("pgmIds");
        final String[] pgmNames = intent.getStringArrayExtra("pgmNames");
        // Falls back to 0 when the caller sent no system id; it is passed unchanged to every
        // output request.
        final int systemId = intent.getIntExtra("systemId", 0);

        ImageView backBtn = findViewById(R.id.videoBackBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                finish();
            }
        });

        TextView cam = findViewById(R.id.cameraNameLab);
        cam.setText(cameraName);

        ImageView fullscreenBtn = findViewById(R.id.fullscreenBtn);
        fullscreenBtn.setOnClickListener(onFullscreenClick);

        // Prepare pgm buttons
        pgm1p = findViewById(R.id.portraitPgm1);
        pgm1l = findViewById(R.id.landscapePgm1);
        pgm2p = findViewById(R.id.portraitPgm2);
        pgm2l = findViewById(R.id.landscapePgm2);
        pgm3p = findViewById(R.id.portraitPgm3);
        pgm3l = findViewById(R.id.landscapePgm3);
        // Each output has a portrait and a landscape button sharing one id. Only the portrait
        // button's visibility is set here, shown or GONE; a click disables the clicked button
        // until the service's reply re-enables it.
        if(pgmIds.length >= 1) {
            pgm1p.setText(pgmNames[0]);
            pgm1p.setVisibility(View.VISIBLE);
            // The chained assignment stores the id in the field for the receiver and also captures
            // it in a final local for the click listener.
            final int thisPgmId = pgm1Id = pgmIds[0];
            pgm1p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pgm1p.setEnabled(false);
                    togglePgm(thisPgmId, systemId);
                }
            });
        } else {
            pgm1p.setVisibility(View.GONE);
        }
        // The landscape twin gets the same name and id, but its visibility is left as the layout
        // defines it; onConfigurationChanged swaps visibility between the twins.
        if(pgmIds.length >= 1) {
            pgm1l.setText(pgmNames[0]);
            final int thisPgmId = pgmIds[0];
            pgm1l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pgm1l.setEnabled(false);
                    togglePgm(thisPgmId, systemId);
                }
            });
        }
        if(pgmIds.length >= 2) {
            pgm2p.setText(pgmNames[1]);
            pgm2p.setVisibility(View.VISIBLE);
            final int thisPgmId = pgm2Id = pgmIds[1];
            pgm2p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pgm2p.setEnabled(false);
                    togglePgm(thisPgmId, systemId);
                }
            });
        } else {
            pgm2p.setVisibility(View.GONE);
        }
        if(pgmIds.length >= 2) {
            pgm2l.setText(pgmNames[1]);
            final int thisPgmId = pgmIds[1];
            pgm2l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pgm2l.setEnabled(false);
                    togglePgm(thisPgmId, systemId);
                }
            });
        }
        if(pgmIds.length >= 3) {
            pgm3p.setText(pgmNames[2]);
            pgm3p.setVisibility(View.VISIBLE);
            final int thisPgmId = pgm3Id = pgmIds[2];
            pgm3p.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pgm3p.setEnabled(false);
                    togglePgm(thisPgmId, systemId);
                }
            });
        } else {
            pgm3p.setVisibility(View.GONE);
        }
        if(pgmIds.length >= 3) {
            pgm3l.setText(pgmNames[2]);
            final int thisPgmId = pgmIds[2];
            pgm3l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pgm3l.setEnabled(false);
                    togglePgm(thisPgmId, systemId);
                }
            });
        }

        // Uses the application context, so the library instance does not hold a reference to this
        // activity.
        libVlc = new LibVLC(getApplicationContext());
        mediaPlayer = new MediaPlayer(libVlc);
        videoLoadingPb = findViewById(R.id.videoLoadingPb);

        // Bind video & controls
        final VLCVideoLayout vlcVideoLayout = findViewById(R.id.videoView);
        // Set view as default video layout
        mediaPlayer.attachViews(vlcVideoLayout, null, false, false);

        // Open stream URI
        final Media media = new Media(libVlc, Uri.parse(rtspUrl));

        // Set media source
        mediaPlayer.setMedia(media);
        // The local media reference is released right after setMedia and is not touched again in
        // this method.
        media.release();
        // Play
        mediaPlayer.play();

        // Event listener
        mediaPlayer.setEventListener(this);
    }

    /**
     * Only requests an orientation; the rotation that follows reaches onConfigurationChanged,
     * which resizes the video and swaps the button sets.
     */
    private View.OnClickListener onFullscreenClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Set new layout depending on orientation
            fullScreenMode = !fullScreenMode;
            if(fullScreenMode) {
                ((ImageView) findViewById(R.id.fullscreenBtn)).setImageDrawable(VideoPreviewActivity.this.getResources().getDrawable(R.drawable.fullscreen_undo));
                VideoPreviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                ((ImageView) findViewById(R.id.fullscreenBtn)).setImageDrawable(VideoPreviewActivity.this.getResources().getDrawable(R.drawable.fullscreen_do));
                // SENSOR lets the device's physical rotation choose the orientation again.
                VideoPreviewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Views are looked up again so the sizes below apply to the layout currently on screen.
        videoLoadingPb = findViewById(R.id.videoLoadingPb);
        final VLCVideoLayout vlcVideoLayout = findViewById(R.id.videoView);

        // The metrics reflect the display in its new orientation, so width and height are those of
        // the rotated screen.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // Keep a 16:9 video size for the new orientation
        int landHeight = (int) Math.round(width * 0.5625);
        // Portrait fills the width at 9/16 of it, landscape fills the height at 16/9 of it.
        // Example: a 1080 px wide portrait screen gives landHeight = round(1080 * 0.5625) =
        // round(607.5) = 608; a 1080 px tall landscape screen gives landWidth = round(1080 *
        // 1.7778) = round(1920.02) = 1920.
        int landWidth = (int) Math.round(height * 1.7778);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            vlcVideoLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            vlcVideoLayout.getLayoutParams().height = landHeight;

            // A pair is moved to its portrait button only if its landscape button is currently
            // showing.
            if(pgm1l.getVisibility() == View.VISIBLE) {
                pgm1p.setVisibility(View.VISIBLE);
                pgm1l.setVisibility(View.GONE);
            }
            if(pgm2l.getVisibility() == View.VISIBLE) {
                pgm2p.setVisibility(View.VISIBLE);
                pgm2l.setVisibility(View.GONE);
            }
            if(pgm3l.getVisibility() == View.VISIBLE) {
                pgm3p.setVisibility(View.VISIBLE);
                pgm3l.setVisibility(View.GONE);
            }
        } else {
            vlcVideoLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            vlcVideoLayout.getLayoutParams().width = landWidth;

            // Portrait buttons of outputs that were not passed in were set GONE in onCreate, so
            // those pairs are not carried into landscape.
            if(pgm1p.getVisibility() == View.VISIBLE) {
                pgm1l.setVisibility(View.VISIBLE);
                pgm1p.setVisibility(View.GONE);
            }
            if(pgm2p.getVisibility() == View.VISIBLE) {
                pgm2l.setVisibility(View.VISIBLE);
                pgm2p.setVisibility(View.GONE);
            }
            if(pgm3p.getVisibility() == View.VISIBLE) {
                pgm3l.setVisibility(View.VISIBLE);
                pgm3p.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stop video when app is paused/sent to background
     */
    @Override
    public void onPause() {
        // Unregistering first stops late replies from reaching buttons of an activity that is
        // being torn down.
        super.onPause();
        stopListeningForPgm();
        // Terminate media player, clear view, release VLC object
        mediaPlayer.stop();
        // Teardown goes stop, detach, release player, then release libVlc, because the player was
        // created from that library instance.
        mediaPlayer.detachViews();
        mediaPlayer.release();
        libVlc.release();
        // Finishing means the released player is never reused; reopening the screen builds a new
        // one in onCreate.
        finish();
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // The progress bar is only ever hidden here; once any positive buffering value arrives it
        // stays hidden for this activity's lifetime.
        if (event.type == MediaPlayer.Event.Buffering) {
            // Hide loading progress bar once buffering started
            if(event.getBuffering() > 0.0) {
                videoLoadingPb.setVisibility(View.GONE);
            }
            Log.d("BUFFERING", String.valueOf(event.getBuffering()));
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            // If there was an error open/playing stream
            videoLoadingPb.setVisibility(View.GONE);
            // On a stream error the spinner is dropped and a translated message is shown; playback
            // is not retried here.
            showMessage(Settings.getTranslation("mobileapp.errors.videoLoadFailed"), Gravity.CENTER_HORIZONTAL);
        } else if (event.type == MediaPlayer.Event.Opening) {
            Log.d("VLC", "OPENING");
        } else if (event.type == MediaPlayer.Event.Playing) {
            Log.d("VLC", "PLAYING");
        }
    }

    /**
     * Toggle PGM
     */
    private void togglePgm(int pgmId, int systemId)
    {
        // Need to start listening to operation result
        startListeningForPgm();
        // The receiver is registered before this check, which is harmless because registration
        // only happens once. The check stops a second request for an output already pending, such
        // as one from its twin button in the other orientation, which the first click did not
        // disable.
        if(pendingOperations.contains(pgmId)) {
            return;
        }
        // The id is recorded before the service starts, so the reply always finds it pending.
        pendingOperations.add(pgmId);

        // Start Pgm switch request
        Intent intent = new Intent(getApplicationContext(), SetOutputStatus.class);
        // The service is expected to answer with a local broadcast on
        // "lt.lanlelin.protegus2.output.widget" with subAction "pgmSwitch".
        intent.setAction("set");
        // The service reads the output id and system id from these extras.
        intent.putExtra("targetIdExtra", pgmId);
        intent.putExtra("systemIdExtra", systemId);
        // No widget to update, so widget id is "0"
        intent.putExtra("androidWidgetidExtra", 0);
        // Started on the application context; the result comes back only through the local
        // broadcast that the receiver handles.
        getApplicationContext().startService(intent);
    }

    /**
     * Show customized protegus toast message
     */
    public void showMessage(String message, int gravity) {
        // Values of 0 or less fall back to TOP. Callers pass CENTER_HORIZONTAL, which
        // Gravity.CENTER already includes, so their toasts stay centred.
        if(gravity <= 0) {
            gravity = Gravity.TOP;
        }
        //Inflate the Layout
        LayoutInflater inflater = getLayoutInflater();
        // Inflates the custom toast layout, whose icon and text are filled in below.
        View layout = inflater.inflate(R.layout.protegus_toast,
                findViewById(R.id.toast_layout_root));

        //Set the icon
        ImageView img = layout.findViewById(R.id.image);
        img.setImageResource(R.drawable.white_notif_icon);

        //Set the Text
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        // Create and show Toast
        Toast toast = new Toast(getApplicationContext());
        // CENTER is always combined with the given gravity, and the toast sits 20 px off its
        // vertical position.
        toast.setGravity(Gravity.CENTER | gravity, 0, 20);
        // LENGTH_LONG keeps error messages up long enough to be read.
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Listening for service actions
     */
    private void startListeningForPgm()
    {
        // A non-null receiver means it is already registered, so a second registration is skipped.
        if(pgmStatusReceiver != null) {
            return;
        }
        // Only broadcasts on this action reach the receiver; the subAction and target id are
        // checked in onReceive.
        IntentFilter filter = new IntentFilter("lt.lanlelin.protegus2.output.widget");
        pgmStatusReceiver = new PgmStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(pgmStatusReceiver, filter);
    }

    /**
     * Stop listening service actions
     */
    private void stopListeningForPgm()
    {
        // Safe to call repeatedly: onPause and the receiver may both reach here, and only the
        // first call unregisters.
        if(pgmStatusReceiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pgmStatusReceiver);
        // Clearing the field lets the next togglePgm register a fresh receiver.
        pgmStatusReceiver = null;
    }

    /**
     * Receiver for communication with service
     */
    private class PgmStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) {
                return;
            }

            // Defensive re-check of the action that the filter already restricts to.
            if(!action.contentEquals("lt.lanlelin.protegus2.output.widget")) {
                return;
            }

            String subAction = intent.getStringExtra("subAction");
            // Other sub-actions on the same channel are ignored.
            if(subAction == null || !subAction.contentEquals("pgmSwitch")) {
                return;
            }

            int targetId = intent.getIntExtra("targetIdExtra", 0);
            // 0 is also the default for a missing extra, so replies without a target id are
            // dropped.
            if(targetId == 0) {
                return;
            }

            // If operation wasn't in pending PGM operations, ignore
            if(!pendingOperations.contains(targetId)) {
                // Replies for ids this activity did not request, or already handled, are dropped.
                // The removal below casts to Integer so List.remove(Object) deletes the id itself
                // rather than the element at that index.
                return;
            }

            // Remove pending operation
            pendingOperations.remove((Integer) targetId);

            // Re-enable button so it can be clicked
            if(pgm1Id == targetId) {
                // The checks run in button order, so if two pairs shared one id only the first
                // pair would be re-enabled; both twins are enabled because either may have been
                // the one disabled.
                pgm1l.setEnabled(true);
                pgm1p.setEnabled(true);
            } else if(pgm2Id == targetId) {
                pgm2l.setEnabled(true);
                pgm2p.setEnabled(true);
            } else if(pgm3Id == targetId) {
                pgm3l.setEnabled(true);
                pgm3p.setEnabled(true);
            }

            // Stop listening for action if there are no pending operations left
            if(pendingOperations.isEmpty()) {
                // Unregistering when nothing is pending leaves no receiver active between
                // requests; the next togglePgm registers again.
                stopListeningForPgm();
            }

            // Let user know about failed action
            if(intent.hasExtra("errorExtra")) {
                // Only one message is shown, checked in this order: the service's own error text,
                // a connection error, then a request error with its detail appended; a reply with
                // none of these extras shows nothing.
                VideoPreviewActivity.this.showMessage(intent.getStringExtra("errorExtra"), Gravity.CENTER_HORIZONTAL);
            } else if(intent.hasExtra("connectionErrorExtra")) {
                VideoPreviewActivity.this.showMessage(Settings.getTranslation("mobileapp.errors.connectionErrorTryAgain"), Gravity.CENTER_HORIZONTAL);
            } else if(intent.hasExtra("requestErrorExtra")) {
                VideoPreviewActivity.this.showMessage(Settings.getTranslation("mobileapp.errors.requestError")+" "+intent.getStringExtra("requestErrorExtra"), Gravity.CENTER_HORIZONTAL);
            }
        }
    }
}
