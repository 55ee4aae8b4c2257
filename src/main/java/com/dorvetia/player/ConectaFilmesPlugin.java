/*
 * Exposes an abrir call to the web layer that launches FilmePlayerActivity for an http or https
 * URL and resolves that same call when the activity closes. The abrindo flag blocks a second
 * launch until aoFecharFilme runs. aoFecharFilme turns the activity's millisecond extras into
 * seconds, or returns a cancelled marker.
 */
package com.dorvetia.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ConectaFilmes")
public class ConectaFilmesPlugin extends Plugin {

    private boolean abrindo;

    @PluginMethod
    public void abrir(PluginCall call) {
        // A missing url becomes an empty string, which has no scheme and fails the check below.
        String url = call.getString("url", "");
        if (!enderecoHttp(url)) {
            call.reject("O endereço do filme precisa ser HTTP ou HTTPS.");
            return;
        }

        // The position arrives in seconds and is sent in milliseconds: 12.5 becomes 12500. A
        // negative value becomes 0, and NaN or infinity also fall back to 0.
        double segundos = call.getData().optDouble("posicao", 0);
        long posicao = Double.isNaN(segundos) || Double.isInfinite(segundos)
            ? 0L
            : (long) Math.max(0, segundos * 1000);

        getActivity().runOnUiThread(() -> {
            // The flag is checked and set on the UI thread, so two quick calls queue here and the
            // second is rejected.
            if (abrindo) {
                call.reject("Já existe um filme aberto no player nativo.");
                return;
            }
            abrindo = true;
            Intent intent = new Intent(getActivity(), FilmePlayerActivity.class);
            // This flag suppresses onUserLeaveHint on the current activity, so MainActivity does
            // not mark a return to home when the film opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtra("url", url);
            intent.putExtra("titulo", call.getString("titulo", "Filme"));
            intent.putExtra("posicaoMs", posicao);
            try {
                // The string must match the name of the @ActivityCallback method below.
                startActivityForResult(call, intent, "aoFecharFilme");
            } catch (Exception erro) {
                abrindo = false;
                call.reject("Não foi possível abrir o player nativo. Confira a instalação dos arquivos Android.");
            }
        });
    }

    // Also checks the channels' addresses in ConectaCanaisPlugin.
    static boolean enderecoHttp(String url) {
        Uri uri = Uri.parse(url);
        String esquema = uri.getScheme();
        return ("http".equalsIgnoreCase(esquema) || "https".equalsIgnoreCase(esquema)) && uri.getHost() != null;
    }

    @ActivityCallback
    private void aoFecharFilme(PluginCall call, ActivityResult resultado) {
        abrindo = false;
        if (call == null) return;
        Intent dados = resultado.getData();
        // A finish without setResult, such as FilmePlayerActivity closing on a missing URL,
        // arrives here as cancelled.
        if (resultado.getResultCode() != Activity.RESULT_OK || dados == null) {
            JSObject cancelado = new JSObject();
            cancelado.put("cancelado", true);
            call.resolve(cancelado);
            return;
        }

        JSObject retorno = new JSObject();
        // Milliseconds become fractional seconds: 90500 becomes 90.5.
        retorno.put("posicao", dados.getLongExtra("posicaoMs", 0) / 1000d);
        retorno.put("duracao", dados.getLongExtra("duracaoMs", 0) / 1000d);
        retorno.put("concluido", dados.getBooleanExtra("concluido", false));
        retorno.put("iniciado", dados.getBooleanExtra("iniciado", false));
        call.resolve(retorno);
    }
}
