/*
 * Hosts the web app, registers the two native plugins and passes system navigation on to the page.
 * Leaving with Home sets a persisted retornar_inicio flag. On that leave, or on the next resume,
 * the page's media is paused and a conecta-retornar-inicio event is fired, and the flag is cleared
 * only after the script has run. The back key becomes a conecta-voltar page event.
 */
package com.dorvetia.player;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge created there already has them.
    registerPlugin(ConectaFilmesPlugin.class);
    registerPlugin(ConectaCanaisPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Persisted so the request survives when the web view cannot take it yet, and onResume retries
    // it.
    getSharedPreferences("conecta_navegacao", MODE_PRIVATE)
        .edit()
        .putBoolean("retornar_inicio", true)
        .apply();
    enviarRetornoAoInicio();
  }

  @Override
  public void onResume() {
    super.onResume();
    enviarRetornoAoInicio();
  }

  private void enviarRetornoAoInicio() {
    SharedPreferences preferencias = getSharedPreferences("conecta_navegacao", MODE_PRIVATE);
    if (!preferencias.getBoolean("retornar_inicio", false)) return;
    if (getBridge() == null) return;
    WebView webView = getBridge().getWebView();
    if (webView == null) return;

    String ordem = "window.__conectaRetornarInicio=true;"
        + "document.querySelectorAll('video,audio').forEach(function(v){try{v.pause();}catch(e){}});"
        + "window.dispatchEvent(new Event('conecta-retornar-inicio'));";
    // The flag is cleared in the script callback, so a missing bridge or web view leaves it set
    // for the next try.
    webView.evaluateJavascript(ordem, resultado -> preferencias.edit().remove("retornar_inicio").apply());
  }


  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // O BACK físico é sempre consumido aqui e repassado ao site como evento 'conecta-voltar'.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // Without a bridge or web view, back falls back to default handling.
      if (getBridge() == null) return super.dispatchKeyEvent(event);
      WebView webView = getBridge().getWebView();
      if (webView == null) return super.dispatchKeyEvent(event);

      // Só a soltura não cancelada é entregue ao site; o DOWN é consumido sem aviso.
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
        webView.evaluateJavascript(
            "window.dispatchEvent(new Event('conecta-voltar',{cancelable:true}));",
            null);
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
