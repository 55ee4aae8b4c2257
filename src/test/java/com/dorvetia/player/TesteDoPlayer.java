/*
 * What the film and channel tests share: a Midia server, MainActivity started as the launcher does,
 * and a page's abrir call that opens a player on one of the server's paths.
 */
package com.dorvetia.player;

import android.app.Activity;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

public abstract class TesteDoPlayer {
    protected Midia midia;
    protected ActivityController<MainActivity> principal;
    protected Bridge bridge;

    @Before
    public void iniciar() throws Exception {
        midia = new Midia(2);
        principal = Pagina.iniciar();
        bridge = principal.get().getBridge();
    }

    @After
    public void encerrar() {
        midia.close();
    }

    protected <T extends Activity> ActivityController<T> abrir(String plugin, Class<T> classe, String caminho) throws Exception {
        Pagina.abrir(bridge, plugin, "1", new JSObject().put("url", midia.url(caminho)));
        return Pagina.player(principal, classe);
    }
}
