/*
 * Robolectric tests of the film player. Each test opens FilmePlayerActivity through the
 * ConectaFilmes plugin on a Midia path and lets time pass while it plays; once Pagina.fechar hands
 * the player's result to MainActivity, the test reads what call 1 resolved with. They cover the
 * intent's extras, the rule of one film open at a time, the result in seconds with concluido and
 * iniciado, an open that is cancelled, and reloads after errors.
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

import androidx.media3.common.C;
import androidx.media3.common.Player;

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
public class FilmeTest extends TesteDoPlayer {
    private ActivityController<FilmePlayerActivity> abrir(String caminho) throws Exception {
        return abrir("ConectaFilmes", FilmePlayerActivity.class, caminho);
    }

    @Test
    public void abrirPassaUrlTituloEPosicaoEAceitaUmFilmeHttpPorVez() throws Exception {
        // posicao is in seconds, so 12.5 becomes the long extra posicaoMs 12500; a missing extra
        // would read -1.
        JSObject opcoes = new JSObject().put("url", midia.url("/som.wav")).put("titulo", "Teste").put("posicao", 12.5);
        Pagina.abrir(bridge, "ConectaFilmes", "1", opcoes);
        Intent pedido = shadowOf(principal.get()).getNextStartedActivity();
        assertEquals(FilmePlayerActivity.class.getName(), pedido.getComponent().getClassName());
        assertEquals(midia.url("/som.wav"), pedido.getStringExtra("url"));
        assertEquals("Teste", pedido.getStringExtra("titulo"));
        assertEquals(12500L, pedido.getLongExtra("posicaoMs", -1));
        // Opening a player is not leaving the app with Home.
        assertNotEquals(0, pedido.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // MainActivity has had no result for the first film yet, so the same call is rejected.
        Pagina.abrir(bridge, "ConectaFilmes", "2", opcoes);
        assertEquals("Já existe um filme aberto no player nativo.",
            Pagina.resposta("2").getJSObject("error").getString("message"));
        // A film is still open, yet this call gets the scheme message, so the scheme is checked
        // first.
        Pagina.abrir(bridge, "ConectaFilmes", "3", new JSObject().put("url", "ftp://127.0.0.1/som.wav"));
        assertEquals("O endereço do filme precisa ser HTTP ou HTTPS.",
            Pagina.resposta("3").getJSObject("error").getString("message"));

        // Once the film is closed another may open, and a negative position starts at 0.
        shadowOf(principal.get()).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        // opcoes.put changes and returns the same object, and -5 s gives posicaoMs 0.
        Pagina.abrir(bridge, "ConectaFilmes", "4", opcoes.put("posicao", -5));
        assertEquals(0L, shadowOf(principal.get()).getNextStartedActivity().getLongExtra("posicaoMs", -1));
    }

    @Test
    public void filmeTocaAteOFimFechaSozinhoEResolveConcluido() throws Exception {
        ActivityController<FilmePlayerActivity> filme = abrir("/som.wav");
        // Up to 200 steps of 50 ms, 10 s in all, for the 2 s file to end and the activity to
        // finish by itself.
        for (int i = 0; i < 200 && !filme.get().isFinishing(); i++) Pagina.passar(50);
        assertTrue(filme.get().isFinishing());
        Pagina.fechar(principal, filme);
        JSObject retorno = Pagina.resposta("1").getJSObject("data");
        // The 2 s file gives a duration of exactly 2.0 and an end position within 0.1 of it.
        assertEquals(2.0, retorno.getDouble("duracao"), 0.001);
        assertEquals(2.0, retorno.getDouble("posicao"), 0.1);
        assertTrue(retorno.getBoolean("concluido"));
        assertTrue(retorno.getBoolean("iniciado"));
    }

    @Test
    public void voltarAntesDoFimResolveAPosicaoSemConcluir() throws Exception {
        midia.close();
        midia = new Midia(60);
        // On a 60 s file /parado sends only the first 30 s, so the film cannot end; posicao 20
        // starts it at 20 s.
        Pagina.abrir(bridge, "ConectaFilmes", "1", new JSObject().put("url", midia.url("/parado")).put("posicao", 20));
        ActivityController<FilmePlayerActivity> filme = Pagina.player(principal, FilmePlayerActivity.class);
        for (int i = 0; i < 200 && Pagina.tela(filme.get()).getPlayer().getDuration() == C.TIME_UNSET; i++) Pagina.passar(50);
        Pagina.pressionar(filme.get(), KeyEvent.KEYCODE_BACK);
        assertTrue(filme.get().isFinishing());
        Pagina.fechar(principal, filme);
        JSObject retorno = Pagina.resposta("1").getJSObject("data");
        assertEquals(60.0, retorno.getDouble("duracao"), 0.001);
        // Started at 20 s and stalled where the data ends at 30 s, the position lies in that
        // range.
        assertTrue(retorno.getDouble("posicao") >= 20 && retorno.getDouble("posicao") <= 30);
        assertFalse(retorno.getBoolean("concluido"));
        assertTrue(retorno.getBoolean("iniciado"));
    }

    @Test
    public void playerSemUrlResolveCancelado() throws Exception {
        Pagina.abrir(bridge, "ConectaFilmes", "1", new JSObject().put("url", midia.url("/som.wav")));
        // peekNextStartedActivity leaves the intent queued, so Pagina.player builds the activity
        // from this same intent, now without its url.
        Intent pedido = shadowOf(principal.get()).peekNextStartedActivity();
        pedido.removeExtra("url");
        ActivityController<FilmePlayerActivity> filme = Pagina.player(principal, FilmePlayerActivity.class);
        assertTrue(filme.get().isFinishing());
        Pagina.fechar(principal, filme);
        assertEquals("{\"cancelado\":true}", Pagina.resposta("1").getJSObject("data").toString());
    }

    @Test
    public void enderecoQueFalhaRecarregaEm3sAte3VezesESoComOPlayerAtivo() throws Exception {
        ActivityController<FilmePlayerActivity> filme = abrir("/ruim");
        Pagina.esperarErros("ConectaFilmes", 1);
        // Two seconds after the first error there is still one request, so the reload waits longer
        // than that.
        Pagina.passar(2000);
        assertEquals(1, midia.pedidos("/ruim"));
        Pagina.esperarErros("ConectaFilmes", 2);
        assertEquals(2, midia.pedidos("/ruim"));
        // Fifteen more seconds give 4 requests: the first load and three reloads.
        Pagina.passar(15000);
        assertEquals(4, midia.pedidos("/ruim"));
        Pagina.fechar(principal, filme);

        // /ruim2 also begins with /ruim, so it is junk too; the log is not cleared between
        // players, so the error count goes on from the first player's errors.
        filme = abrir("/ruim2");
        Pagina.esperarErros("ConectaFilmes", 5);
        filme.pause();
        Pagina.passar(10000);
        assertEquals(1, midia.pedidos("/ruim2"));
    }

    @Test
    public void recargaDepoisDeUmErroNoMeioDoFilmeContinuaDeOndeParou() throws Exception {
        midia.close();
        // On a 20 s file /cortado sends the first 10 s and then drops the connection.
        midia = new Midia(20);
        ActivityController<FilmePlayerActivity> filme = abrir("/cortado");
        Player player = Pagina.tela(filme.get()).getPlayer();
        // Waits for the error that stops the player after the first 10 s have played.
        Pagina.passar(9000);
        Pagina.esperarErros("ConectaFilmes", 1);
        List<Long> posicoes = new ArrayList<>();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int estado) {
                posicoes.add(player.getCurrentPosition());
            }
        });
        for (int i = 0; i < 50 && posicoes.isEmpty(); i++) Pagina.passar(100);
        // The first state change after the error comes from the reload, and it resumes at 10000
        // ms, within 100, not from the start.
        assertEquals(10000, posicoes.get(0), 100);
    }
}
