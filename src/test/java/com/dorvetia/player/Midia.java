/*
 * Test helper: an HTTP server on 127.0.0.1 that counts the requests for each path and serves
 * /som.wav, a WAV of raw PCM (which needs no codec) that the test makes; /ruim, bytes that no
 * extractor knows, so that playback fails at once; /parado, the first half of som.wav and then
 * nothing, so that the player stops there and stays buffering; and /cortado, the same half and
 * then a cut connection, so that playback fails there.
 */
package com.dorvetia.player;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Midia implements AutoCloseable {
    private final HttpServer servidor;
    private final Map<String, Integer> pedidos = new ConcurrentHashMap<>();

    /** som.wav holds that many seconds of silence in mono 8 kHz 16-bit PCM. */
    Midia(int segundos) throws IOException {
        int dados = segundos * 16000;
        ByteBuffer wav = ByteBuffer.allocate(44 + dados).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dados).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dados);
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            String caminho = troca.getRequestURI().getPath();
            pedidos.merge(caminho, 1, Integer::sum);
            byte[] corpo = caminho.startsWith("/ruim") ? new byte[4096] : wav.array();
            troca.sendResponseHeaders(200, caminho.equals("/cortado") ? 0 : corpo.length);
            if (caminho.equals("/parado") || caminho.equals("/cortado")) {
                troca.getResponseBody().write(corpo, 0, 44 + dados / 2);
                troca.getResponseBody().flush();
                if (caminho.equals("/cortado")) throw new IOException("conexão cortada");
                return;
            }
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(corpo);
            }
        });
        servidor.start();
    }

    String url(String caminho) {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + caminho;
    }

    int pedidos(String caminho) {
        return pedidos.getOrDefault(caminho, 0);
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
