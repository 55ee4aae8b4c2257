/*
 * Exposes an abrir call to the web layer that launches CanalPlayerActivity for a live channel's
 * http or https URL, and resolves that call once the player has been opened.
 */
package com.dorvetia.player;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ConectaCanais")
public class ConectaCanaisPlugin extends Plugin {

    @PluginMethod
    public void abrir(PluginCall call) {
        // A missing url becomes an empty string, which has no scheme and fails the check below.
        String url = call.getString("url", "");
        if (!ConectaFilmesPlugin.enderecoHttp(url)) {
            call.reject("O endereço do canal precisa ser HTTP ou HTTPS.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(getActivity(), CanalPlayerActivity.class);
            // As for films: no onUserLeaveHint on MainActivity, so opening is not taken for Home.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("url", url);
            try {
                getActivity().startActivity(intent);
                call.resolve();
            } catch (Exception erro) {
                call.reject("Não foi possível abrir o player nativo. Confira a instalação dos arquivos Android.");
            }
        });
    }
}
