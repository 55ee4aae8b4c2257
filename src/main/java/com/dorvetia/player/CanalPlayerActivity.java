/*
 * Plays a live stream from the "url" extra full screen with a spinner on top, and recovers from
 * stalls with two main-thread timers. A BUFFERING state starts a 12 s watch. If the player is
 * still buffering when the watch fires, or if playback errors or ends, agendarReconexao schedules
 * a reload 2 s later. This repeats at most MAX_TENTATIVAS times, and READY resets the count. Each
 * timer is held in a field so it can be cancelled and never stacked. Every lifecycle exit stops
 * the player and cancels both timers, and remote-control keys first reveal the controls before
 * reaching the player.
 */
package com.dorvetia.player;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

public class CanalPlayerActivity extends AppCompatActivity {
    /**
     * Reload attempts allowed between two READY states. An attempt is counted when it is
     * scheduled, not when it runs.
     */
    private static final int MAX_TENTATIVAS = 3;

    private PlayerView playerView;
    private ProgressBar progressBar;

    private ExoPlayer player;
    private String urlCanal;
    /**
     * Uses the main looper so the timer lambdas run on the same thread as the player listener and
     * the lifecycle callbacks, and all of them share these fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int tentativas = 0;
    /**
     * Non-null only while a reload is pending. The lambda clears it on entry, which is what lets a
     * later failure schedule the next attempt.
     */
    private Runnable reconectar;
    /**
     * Pending 12 s buffering check. It is non-null only until it fires or is cancelled.
     */
    private Runnable verificarBuffer;

    private void cancelarBuffer() {
        if (verificarBuffer != null) {
            handler.removeCallbacks(verificarBuffer);
            verificarBuffer = null;
        }
    }

    private void cancelarReconexao() {
        if (reconectar != null) {
            handler.removeCallbacks(reconectar);
            reconectar = null;
        }
    }

    /**
     * Anything short of RESUMED counts as background, so after onPause (state STARTED) no watch is
     * started and no reload runs.
     */
    private boolean estaEmSegundoPlano() {
        return getLifecycle().getCurrentState() != Lifecycle.State.RESUMED;
    }

    /**
     * Cancels both timers before touching the player so no pending reload restarts the stream
     * after leaving. stop() also drops the loaded stream, not just the play flag. Failures are
     * only logged because this runs inside lifecycle callbacks.
     */
    private void pararCanalImediatamente() {
        cancelarBuffer();
        cancelarReconexao();
        if (player == null) {
            return;
        }
        try {
            player.setPlayWhenReady(false);
            player.pause();
            player.stop();
        } catch (Exception e) {
            Log.w("ConectaPlayer", "Erro ao parar canal", e);
        }
    }

    /**
     * Every refusal hides the spinner, so after the third attempt (tentativas 3, limit 3) no
     * spinner stays up. The reconectar != null test allows one pending reload, so an error
     * followed by ENDED counts as one attempt.
     */
    private void agendarReconexao() {
        if (player == null
                || isFinishing()
                || isDestroyed()
                || estaEmSegundoPlano()
                || reconectar != null
                || tentativas >= MAX_TENTATIVAS) {
            if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
            return;
        }
        // The buffer watch is dropped so it cannot fire during the 2 s wait and try to schedule
        // again.
        cancelarBuffer();
        tentativas += 1;
        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        Log.w("ConectaPlayer", "Reconexao tentativa " + tentativas);
        // Re-checks the lifecycle because the activity may have left during the delay. stop()
        // clears the failed state before the same URL is set and prepared again.
        reconectar = () -> { reconectar = null; if (player != null && !isFinishing() && !isDestroyed() && !estaEmSegundoPlano()) { player.stop(); player.setMediaItem(MediaItem.fromUri(Uri.parse(urlCanal))); player.prepare(); player.play(); } };
        handler.postDelayed(reconectar, 2000);
    }

    private void monitorarBuffer() {
        // Cancelling first means repeated BUFFERING events measure 12 s from the latest one, and
        // only one check is ever pending.
        cancelarBuffer();
        if (estaEmSegundoPlano()) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        // Reconnects only if the player is still buffering when this fires. A READY in between has
        // already cancelled the check.
        verificarBuffer = () -> { verificarBuffer = null; if (player != null && !estaEmSegundoPlano() && player.getPlaybackState() == Player.STATE_BUFFERING) { agendarReconexao(); } };
        handler.postDelayed(verificarBuffer, 12000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        urlCanal = getIntent().getStringExtra("url");

        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setControllerShowTimeoutMs(5000);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerAutoShow(true);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);

        progressBar = new ProgressBar(this);
        progressBar.setVisibility(ProgressBar.VISIBLE);

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = android.view.Gravity.CENTER;

        FrameLayout tela = new FrameLayout(this);
        tela.setBackgroundColor(Color.BLACK);
        tela.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tela.addView(progressBar, progressParams);
        setContentView(tela);

        // An absent or empty extra closes at once. The player stays null, so the null checks in
        // the timers and onDestroy short-circuit.
        if (urlCanal == null || urlCanal.isEmpty()) {
            finish();
            return;
        }

        // Fixed user agent and 15 s connect and read timeouts. Redirects are allowed between http
        // and https, so a stream that changes scheme on redirect still opens.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.18 LibVLC/3.0.18")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000);

        // Decoder fallback lets playback try another decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory))
            .build();
        playerView.setPlayer(player);
        playerView.requestFocus();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int estado) {
                // BUFFERING starts or restarts the stall watch.
                if (estado == Player.STATE_BUFFERING) {
                    monitorarBuffer();
                } else if (estado == Player.STATE_READY) {
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                    cancelarBuffer();
                    cancelarReconexao();
                    tentativas = 0;
                } else if (estado == Player.STATE_ENDED) {
                    cancelarBuffer();
                    agendarReconexao();
                } else if (estado == Player.STATE_IDLE) {
                    cancelarBuffer();
                }
            }

            @Override
            public void onPlayerError(PlaybackException erro) {
                Log.e("ConectaPlayer", "Erro na reproducao", erro);
                agendarReconexao();
            }
        });

        player.setMediaItem(MediaItem.fromUri(Uri.parse(urlCanal)));
        player.prepare();
        player.play();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Home, pause and stop all call the same stop routine. The first call does the work, and
        // later calls find both timer fields already null.
        pararCanalImediatamente();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pararCanalImediatamente();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pararCanalImediatamente();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are filtered. Key-up events and other keys go through normal
        // dispatch.
        if (playerView != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            boolean direcional = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            if (!playerView.isControllerFullyVisible()) {
                // Com o controle oculto, a tecla só abre o controle e não é repassada ao player.
                if (direcional) {
                    playerView.showController();
                    playerView.requestFocus();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // With the controls visible, arrow keys re-show them to restart the 5 s hide
                // timeout. They then fall through so the focused control still moves.
                playerView.showController();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Stops and clears every pending handler message before release. The view is detached and
        // the player nulled, so the listener and timer null checks hold afterwards.
        pararCanalImediatamente();
        handler.removeCallbacksAndMessages(null);
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
