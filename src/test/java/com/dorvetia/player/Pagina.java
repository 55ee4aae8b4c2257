/*
 * Test helper that plays the page's part, since Robolectric's WebView runs no JavaScript: it posts
 * to the real Capacitor bridge the message that the page's Capacitor runtime sends, and, as the
 * WebView's shadow, records every script that the app hands the web view.
 */
package com.dorvetia.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Pagina extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** Opens MainActivity as the launcher does, on a device whose WebView is recent enough. */
    static ActivityController<MainActivity> iniciar() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0";
        setCurrentWebViewPackage(webView);
        Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> principal = Robolectric.buildActivity(MainActivity.class, lancador).setup();
        scripts.clear();
        return principal;
    }

    /** Builds, as the system would, the player that the page's last abrir started. */
    static <T extends Activity> ActivityController<T> player(ActivityController<MainActivity> principal, Class<T> classe) {
        return Robolectric.buildActivity(classe, shadowOf(principal.get()).getNextStartedActivity()).setup();
    }

    /** Closes the player and hands its result to MainActivity, which started it. */
    static void fechar(ActivityController<MainActivity> principal, ActivityController<? extends Activity> player) {
        player.pause().stop().destroy();
        ShadowActivity sombra = shadowOf(player.get());
        shadowOf(principal.get()).receiveResult(player.getIntent(), sombra.getResultCode(), sombra.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page's call callbackId got back: the message of Capacitor's fromNative, or null. */
    static JSObject resposta(String callbackId) throws JSONException {
        for (String script : scripts) {
            if (script.startsWith("window.Capacitor.fromNative(")) {
                JSObject mensagem = new JSObject(script.substring(28, script.length() - 1));
                if (callbackId.equals(mensagem.getString("callbackId"))) return mensagem;
            }
        }
        return null;
    }

    /** Presses and releases a key, as a remote control does. */
    static void pressionar(Activity activity, int codigo) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    /** The PlayerView that a player activity shows. */
    static PlayerView tela(Activity player) {
        ViewGroup conteudo = player.findViewById(android.R.id.content);
        return (PlayerView) ((ViewGroup) conteudo.getChildAt(0)).getChildAt(0);
    }

    /** Lets time go by until the player has logged its n-th playback error under that tag. */
    static void esperarErros(String tag, int n) throws InterruptedException {
        for (int i = 0; i < 1000 && ShadowLog.getLogsForTag(tag).stream().filter(l -> l.type == Log.ERROR).count() < n; i++) {
            passar(10);
        }
    }

    /** Lets ms go by on the main thread's clock in small steps, while the players load for real. */
    static void passar(long ms) throws InterruptedException {
        for (long passado = 0; passado < ms; passado += 10) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Posts what Capacitor.nativePromise(plugin, 'abrir', opcoes) posts, and waits for the call. */
    static void abrir(Bridge bridge, String plugin, String callbackId, JSObject opcoes) throws InterruptedException {
        JSObject mensagem = new JSObject();
        mensagem.put("callbackId", callbackId);
        mensagem.put("pluginId", plugin);
        mensagem.put("methodName", "abrir");
        mensagem.put("options", opcoes);
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(mensagem.toString());
        esperar(bridge);
    }

    /** Lets the bridge's plugin thread and then the main thread finish what they have queued. */
    static void esperar(Bridge bridge) throws InterruptedException {
        CountDownLatch feito = new CountDownLatch(1);
        bridge.execute(feito::countDown);
        feito.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
