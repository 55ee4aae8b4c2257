/*
 * Robolectric tests of MainActivity with no player open: what the web view loads, which plugins
 * are registered, how the back key reaches the page, and the Home-return flag kept in
 * SharedPreferences. Each test starts MainActivity through Pagina.iniciar, which clears
 * Pagina.scripts after setup, so the list holds only the scripts the test's own steps hand the web
 * view.
 */
package com.dorvetia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pagina.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controle;
    private Bridge bridge;

    @Before
    public void iniciar() {
        controle = Pagina.iniciar();
        bridge = controle.get().getBridge();
    }

    @Test
    public void inicioCarregaAPaginaDosAssetsComOsDoisPlugins() throws Exception {
        assertEquals("https://localhost", bridge.getWebView().getUrl());
        WebResourceResponse pagina = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        String html = new String(pagina.getData().readAllBytes(), StandardCharsets.UTF_8);
        // Both buttons of the page call abrir, one for each plugin, and both plugins are
        // registered on the bridge.
        assertTrue(html.contains("onclick=\"abrir('ConectaFilmes')\"") && html.contains("onclick=\"abrir('ConectaCanais')\""));
        assertNotNull(bridge.getPlugin("ConectaFilmes"));
        assertNotNull(bridge.getPlugin("ConectaCanais"));
    }

    @Test
    public void voltarEntregaConectaVoltarSoNaSolturaNaoCancelada() {
        // All three back events are consumed, but the press and a cancelled release send nothing;
        // only a plain release dispatches a cancelable conecta-voltar event.
        assertTrue(controle.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(Pagina.scripts.isEmpty());
        KeyEvent cancelada = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED);
        assertTrue(controle.get().dispatchKeyEvent(cancelada));
        assertTrue(Pagina.scripts.isEmpty());
        assertTrue(controle.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of("window.dispatchEvent(new Event('conecta-voltar',{cancelable:true}));"), Pagina.scripts);
    }

    @Test
    public void homeMarcaORetornoAoInicioEORepeteAteOScriptRodar() {
        SharedPreferences navegacao = controle.get().getSharedPreferences("conecta_navegacao", Context.MODE_PRIVATE);
        // userLeaving, pause and stop, as leaving with Home does, set retornar_inicio and hand one
        // script that contains v.pause() and dispatches conecta-retornar-inicio.
        controle.userLeaving().pause().stop();
        assertTrue(navegacao.getBoolean("retornar_inicio", false));
        assertEquals(1, Pagina.scripts.size());
        String ordem = Pagina.scripts.get(0);
        assertTrue(ordem.contains("v.pause()") && ordem.contains("new Event('conecta-retornar-inicio')"));

        // The page has not run it yet: the flag stays and the next resume hands it over again.
        controle.restart().resume();
        assertEquals(List.of(ordem, ordem), Pagina.scripts);
        assertTrue(navegacao.getBoolean("retornar_inicio", false));

        // Calling back the last script, as the web view does once the script has run, clears the
        // flag, and a later pause and resume then hand no further script.
        shadowOf(bridge.getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertFalse(navegacao.getBoolean("retornar_inicio", false));
        controle.pause().resume();
        assertEquals(2, Pagina.scripts.size());
    }
}
