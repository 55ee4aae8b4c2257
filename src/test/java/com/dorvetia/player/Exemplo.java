/*
 * The README's start command: opens MainActivity as the launcher does, under Robolectric, and plays
 * the page's part on the real bridge. It presses back, opens -Durl as a film (-Dtipo=filme, with
 * -Dtitulo and -Dposicao) or a channel (-Dtipo=canal), presses D-pad keys in the player, watches it
 * for -Dsegundos, closes it with back unless it has closed by itself, and then leaves with Home and
 * comes back. It prints every script that the app hands the web view. Not part of the test run.
 */
package com.dorvetia.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.class)
public class Exemplo {
    private int mostrados;

    @Test
    public void iniciar() throws Exception {
        ActivityController<MainActivity> principal = Pagina.iniciar();
        MainActivity app = principal.get();
        System.out.println("MainActivity carregou " + app.getBridge().getWebView().getUrl());
        Pagina.pressionar(app, KeyEvent.KEYCODE_BACK);
        mostrar("voltar");

        boolean filme = !"canal".equals(System.getProperty("tipo"));
        JSObject opcoes = new JSObject().put("url", System.getProperty("url", ""));
        if (System.getProperty("titulo") != null) opcoes.put("titulo", System.getProperty("titulo"));
        if (System.getProperty("posicao") != null) opcoes.put("posicao", Double.parseDouble(System.getProperty("posicao")));
        Pagina.abrir(app.getBridge(), filme ? "ConectaFilmes" : "ConectaCanais", "1", opcoes);
        mostrar((filme ? "ConectaFilmes" : "ConectaCanais") + ".abrir(" + opcoes + ")");

        if (shadowOf(app).peekNextStartedActivity() != null) {
            Class<? extends Activity> classe = filme ? FilmePlayerActivity.class : CanalPlayerActivity.class;
            ActivityController<? extends Activity> player = Pagina.player(principal, classe);
            Pagina.passar(1000);
            Pagina.tela(player.get()).hideController();
            Pagina.passar(1000);
            Pagina.pressionar(player.get(), KeyEvent.KEYCODE_DPAD_CENTER);
            Pagina.passar(500);
            System.out.println("Controles visiveis apos o D-pad: " + Pagina.tela(player.get()).isControllerFullyVisible());
            Pagina.pressionar(player.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
            long fim = Long.parseLong(System.getProperty("segundos", "10")) * 1000;
            for (long passado = 0; passado < fim && !player.get().isFinishing(); passado += 100) Pagina.passar(100);
            System.out.println(player.get().isFinishing() ? "O player fechou sozinho" : "Voltar fecha o player");
            if (!player.get().isFinishing()) Pagina.pressionar(player.get(), KeyEvent.KEYCODE_BACK);
            Pagina.fechar(principal, player);
            mostrar("player fechado");
        }

        principal.userLeaving().pause().stop();
        mostrar("Home");
        principal.restart().resume();
        mostrar("de volta ao app");
    }

    private void mostrar(String passo) {
        System.out.println("== " + passo);
        for (; mostrados < Pagina.scripts.size(); mostrados++) System.out.println(Pagina.scripts.get(mostrados));
    }
}
