package com.dorvetia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.nio.charset.StandardCharsets;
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
        assertTrue(html.contains("onclick=\"abrir('ConectaFilmes')\"") && html.contains("onclick=\"abrir('ConectaCanais')\""));
        assertNotNull(bridge.getPlugin("ConectaFilmes"));
        assertNotNull(bridge.getPlugin("ConectaCanais"));
    }
}
