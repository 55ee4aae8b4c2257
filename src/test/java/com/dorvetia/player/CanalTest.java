/*
 * Robolectric tests of the live-channel player. Each test opens CanalPlayerActivity through the
 * ConectaCanais plugin on a path of the local Midia server, advances the main looper's clock with
 * Pagina.passar while the stream really loads, and checks the plugin's reply, the requests counted
 * per path, the playback state and where remote keys go. Tests that need a longer stream replace
 * TesteDoPlayer's two-second server, and each player is closed with Pagina.fechar before the next
 * opens.
 */
package com.dorvetia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.class)
public class CanalTest extends TesteDoPlayer {
    private ActivityController<CanalPlayerActivity> abrir(String caminho) throws Exception {
        return abrir("ConectaCanais", CanalPlayerActivity.class, caminho);
    }

    @Test
    public void abrirAbreOPlayerDoCanalERecusaEnderecoQueNaoEHttp() throws Exception {
        // An http URL from the server passes the scheme check, so the reply that Pagina.resposta
        // finds has success true.
        Pagina.abrir(bridge, "ConectaCanais", "1", new JSObject().put("url", midia.url("/som.wav")));
        assertTrue(Pagina.resposta("1").getBoolean("success"));
        Intent pedido = shadowOf(principal.get()).getNextStartedActivity();
        assertEquals(CanalPlayerActivity.class.getName(), pedido.getComponent().getClassName());
        assertEquals(midia.url("/som.wav"), pedido.getStringExtra("url"));
        assertNotEquals(0, pedido.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        Pagina.abrir(bridge, "ConectaCanais", "2", new JSObject().put("url", "nada"));
        assertEquals("O endereço do canal precisa ser HTTP ou HTTPS.",
            Pagina.resposta("2").getJSObject("error").getString("message"));
    }

    @Test
    public void erroFimEBufferLongoRecarregamEm2sAte3VezesEntreDoisReady() throws Exception {
        ActivityController<CanalPlayerActivity> canal = abrir("/ruim");
        Pagina.esperarErros("ConectaPlayer", 1);
        Pagina.passar(1000);
        // One second after the first error there is still one request, so the reload waits longer
        // than that.
        assertEquals(1, midia.pedidos("/ruim"));
        Pagina.esperarErros("ConectaPlayer", 2);
        assertEquals(2, midia.pedidos("/ruim"));
        // Fifteen more seconds fit many two-second waits, yet the count stops at 4, the first load
        // and three reloads, since /ruim never reaches READY.
        Pagina.passar(15000);
        assertEquals(4, midia.pedidos("/ruim"));
        Pagina.fechar(principal, canal);

        // A stream that ends is reloaded, and each READY gives it three attempts again.
        canal = abrir("/som.wav");
        // Thirty seconds of a two-second stream bring more than four requests, which is past the
        // three-attempt cap.
        Pagina.passar(30000);
        assertTrue(midia.pedidos("/som.wav") > 4);
        Pagina.fechar(principal, canal);

        // Half of a 10 s stream, then nothing: it plays, and then buffers for good.
        midia.close();
        midia = new Midia(10);
        canal = abrir("/parado");
        // The 5 s of audio play and then the stream stalls; there is no reload by 11 s and one by
        // 17 s, so a long stall also triggers a reload.
        Pagina.passar(11000);
        assertEquals(1, midia.pedidos("/parado"));
        Pagina.passar(6000);
        assertEquals(2, midia.pedidos("/parado"));
        Pagina.fechar(principal, canal);
    }

    @Test
    public void pausarParaOCanalECancelaOsDoisTimers() throws Exception {
        ActivityController<CanalPlayerActivity> canal = abrir("/ruim");
        Pagina.esperarErros("ConectaPlayer", 1);
        // Paused with a reload pending, the channel makes no second request in ten seconds and
        // stays idle.
        canal.pause();
        Pagina.passar(10000);
        assertEquals(1, midia.pedidos("/ruim"));
        assertEquals(Player.STATE_IDLE, Pagina.tela(canal.get()).getPlayer().getPlaybackState());
        Pagina.fechar(principal, canal);

        midia.close();
        midia = new Midia(10);
        canal = abrir("/parado");
        Pagina.passar(8000);
        // At 8 s the stream is stalled after its 5 s of audio; pausing then means 20 s more bring
        // no reload, so the stall timer is cancelled as well.
        canal.pause();
        Pagina.passar(20000);
        assertEquals(1, midia.pedidos("/parado"));
        assertEquals(Player.STATE_IDLE, Pagina.tela(canal.get()).getPlayer().getPlaybackState());
    }

    @Test
    public void controleRemotoSoMostraOsControlesOcultosEDepoisChegaAoPlayer() throws Exception {
        midia.close();
        midia = new Midia(60);
        ActivityController<CanalPlayerActivity> canal = abrir("/parado");
        controleRemoto(canal.get());
        Pagina.fechar(principal, canal);
        Pagina.abrir(bridge, "ConectaFilmes", "2", new JSObject().put("url", midia.url("/parado")));
        controleRemoto(Pagina.player(principal, FilmePlayerActivity.class).get());
    }

    /**
     * The listener returns false, so it only records keys; the first key must show the controls
     * without reaching the focused view, and arrows must reach the focused control afterwards.
     */
    private void controleRemoto(Activity player) throws Exception {
        PlayerView tela = Pagina.tela(player);
        tela.hideController();
        Pagina.passar(1000);
        assertFalse(tela.isControllerFullyVisible());
        List<Integer> recebidas = new ArrayList<>();
        View.OnKeyListener ouvinte = (v, codigo, evento) -> {
            recebidas.add(codigo);
            return false;
        };
        player.getWindow().getDecorView().findFocus().setOnKeyListener(ouvinte);

        assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        Pagina.passar(1000);
        assertTrue(tela.isControllerFullyVisible());
        assertTrue(recebidas.isEmpty());

        // Shown controls take the focus to one of them, which arrows then reach.
        player.getWindow().getDecorView().findFocus().setOnKeyListener(ouvinte);
        Pagina.passar(3000);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_DOWN), recebidas);
        // The controls are still shown 4 s after the arrow and hidden 2 s later, so the key
        // restarts the hide timeout, which ends between 4 and 6 s after it.
        Pagina.passar(4000);
        assertTrue(tela.isControllerFullyVisible());
        Pagina.passar(2000);
        assertFalse(tela.isControllerFullyVisible());
    }
}
