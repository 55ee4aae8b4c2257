/*
 * Plays one film full screen, using the url, titulo and posicaoMs extras set by
 * ConectaFilmesPlugin, and hands the watch progress back as an activity result. inicializarPlayer
 * builds the player with a custom load control and adds a listener. The listener hides the spinner
 * on READY, sends errors to tentarReconectarFilme for up to MAX_TENTATIVAS reloads, and on ENDED
 * records progress and finishes. retornarProgresso writes the result at most once, from ENDED,
 * back press or destroy. Leaving the screen only pauses the player, so its position can still be
 * read for the result.
 */
package com.dorvetia.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

public class FilmePlayerActivity extends AppCompatActivity {
    /**
     * Reloads allowed before READY or ENDED resets the count.
     */
    private static final int MAX_TENTATIVAS = 3;

    private PlayerView playerView;
    private ProgressBar progressBar;
    private ExoPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String urlFilme;
    private String tituloFilme;
    /**
     * Start offset in ms. It is set to 0 on the first READY, and a reload sets it to the position
     * that playback had reached.
     */
    private long posicaoInicial = 0;
    /**
     * Guards retornarProgresso so the first recorded position wins over later calls.
     */
    private boolean dadosEnviados = false;
    private int tentativas = 0;
    private Runnable reconectar;
    /**
     * Taken before super.onCreate so the first-frame time also covers view and player setup.
     */
    private long inicioMedicaoMs;
    /**
     * Makes sure only the first frame since launch is logged.
     */
    private boolean primeiroFrameRegistrado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        inicioMedicaoMs = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        urlFilme = getIntent().getStringExtra("url");
        tituloFilme = getIntent().getStringExtra("titulo");
        // Defaults to 0 when the extra is absent, which means start from the beginning.
        posicaoInicial = getIntent().getLongExtra("posicaoMs", 0);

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
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = android.view.Gravity.CENTER;

        FrameLayout tela = new FrameLayout(this);
        tela.setBackgroundColor(Color.BLACK);
        tela.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        tela.addView(progressBar, progressParams);
        setContentView(tela);

        // Finishing here without setResult gives the caller a cancelled result. The player stays
        // null, so retornarProgresso in onDestroy returns early.
        if (urlFilme == null || urlFilme.isEmpty()) {
            finish();
            return;
        }

        inicializarPlayer();
    }

    private void inicializarPlayer() {
        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        // 20 s timeouts, longer than the live player's, and redirects allowed across schemes.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.18 LibVLC/3.0.18")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(20000);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true);

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setBufferDurationsMsForStreaming(50_000, 50_000, 500, 2_000)
            .build();

        player = new ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory))
            .build();
        playerView.setPlayer(player);
        playerView.requestFocus();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int estado) {
                // READY and ENDED both clear the spinner and the retry count.
                if (estado == Player.STATE_READY || estado == Player.STATE_ENDED) {
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                    tentativas = 0;
                    if (estado == Player.STATE_READY) {
                        // Once the requested offset has been reached it is dropped, so a later
                        // reload does not seek back to it.
                        posicaoInicial = 0;
                    }
                    if (estado == Player.STATE_ENDED) {
                        // Progress is stored before finish() so the result carries a position at
                        // the end and concluido true.
                        retornarProgresso();
                        finish();
                    }
                } else if (estado == Player.STATE_BUFFERING) {
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.VISIBLE);
                    }
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (!primeiroFrameRegistrado) {
                    primeiroFrameRegistrado = true;
                    Log.i("ConectaVODPerf", "Primeiro quadro: " + (SystemClock.elapsedRealtime() - inicioMedicaoMs) + " ms");
                }
            }

            @Override
            public void onPlayerError(PlaybackException erro) {
                Log.e("ConectaFilmes", "Erro ao carregar filme", erro);
                // Each error goes through the bounded retry path. After the third attempt the
                // spinner is hidden and no further reload is made.
                tentarReconectarFilme();
            }
        });

        // A positive offset seeks at load time, so posicaoMs 754000 starts 754 s into the film.
        if (posicaoInicial > 0) {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(urlFilme)), posicaoInicial);
        } else {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(urlFilme)));
        }
        player.prepare();
        player.play();
    }

    private void tentarReconectarFilme() {
        // A second error while a reload is waiting cancels the waiting one below and schedules a
        // new one, counting one more attempt.
        if (isFinishing() || isDestroyed() || tentativas >= MAX_TENTATIVAS) {
            if (progressBar != null) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
            return;
        }

        tentativas++;
        if (progressBar != null) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
        Log.w("ConectaFilmes", "Tentativa de reconexão do filme: " + tentativas);

        if (reconectar != null) {
            handler.removeCallbacks(reconectar);
        }

        reconectar = () -> {
            // Acts only while RESUMED, so a reload that comes due while the activity is paused
            // does nothing, and the attempt it used stays counted.
            if (player != null && !isFinishing() && !isDestroyed() && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                // The reload resumes where the error left the player, which before the first READY
                // is still the requested offset.
                posicaoInicial = player.getCurrentPosition();
                player.stop();
                // Same offset rule as the first load: at 0 the item loads at its default start.
                if (posicaoInicial > 0) {
                    player.setMediaItem(MediaItem.fromUri(Uri.parse(urlFilme)), posicaoInicial);
                } else {
                    player.setMediaItem(MediaItem.fromUri(Uri.parse(urlFilme)));
                }
                player.prepare();
                player.play();
            }
        };

        handler.postDelayed(reconectar, 3000);
    }

    /**
     * Pauses rather than stops, so retornarProgresso can still read the current position. The
     * pending reload is also removed.
     */
    private void pausarMidiaImediatamente() {
        if (reconectar != null) {
            handler.removeCallbacks(reconectar);
        }
        if (player != null) {
            try {
                player.setPlayWhenReady(false);
                player.pause();
            } catch (Exception e) {
                Log.w("ConectaFilmes", "Erro ao pausar player", e);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        pausarMidiaImediatamente();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausarMidiaImediatamente();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pausarMidiaImediatamente();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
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
                // Same key rule as the live player: with the controls visible, arrows refresh the
                // hide timeout and still reach the focused control.
                playerView.showController();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs once because of dadosEnviados. It needs the player, so it does nothing before
     * inicializarPlayer or after onDestroy releases the player.
     */
    private void retornarProgresso() {
        if (dadosEnviados || player == null) return;
        dadosEnviados = true;
        long posicaoAtual = player.getCurrentPosition();
        long duracaoTotal = player.getDuration();
        // Within 5 s of the end counts as finished: a duration of 6000000 and a position of
        // 5996000 give true, since 5996000 >= 5995000. An unknown duration is not positive, so it
        // gives false.
        boolean concluido = duracaoTotal > 0 && posicaoAtual >= duracaoTotal - 5000;

        Intent resultado = new Intent();
        resultado.putExtra("posicaoMs", posicaoAtual);
        resultado.putExtra("duracaoMs", duracaoTotal);
        resultado.putExtra("concluido", concluido);
        resultado.putExtra("iniciado", true);
        // RESULT_OK with iniciado true is what the plugin turns into position, duration and flags
        // instead of the cancelled marker.
        setResult(Activity.RESULT_OK, resultado);
    }

    @Override
    public void onBackPressed() {
        // Set before super so the result is in place when default back handling finishes the
        // activity.
        retornarProgresso();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Records progress for exits that did not already do so. It runs before release because it
        // reads the player's position.
        retornarProgresso();
        pausarMidiaImediatamente();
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
