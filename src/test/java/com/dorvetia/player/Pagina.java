/*
 * Test helper that plays the page's part, since Robolectric's WebView runs no JavaScript: it posts
 * to the real Capacitor bridge the message that the page's Capacitor runtime sends, and, as the
 * WebView's shadow, records every script that the app hands the web view.
 */
package com.dorvetia.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
        scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0";
        setCurrentWebViewPackage(webView);
        Intent lancador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, lancador).setup();
    }

    /** Posts what Capacitor.nativePromise(plugin, 'abrir', opcoes) posts, and waits for the call. */
    static void abrir(Bridge bridge, String plugin, String callbackId, JSObject opcoes) throws InterruptedException {
        JSObject mensagem = new JSObject();
        mensagem.put("callbackId", callbackId);
        mensagem.put("pluginId", plugin);
        mensagem.put("methodName", "abrir");
        mensagem.put("options", opcoes);
        ((MessageHandler) ((ShadowWebView) shadowOf(bridge.getWebView())).getJavascriptInterface("androidBridge"))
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
