/*
 * Wraps another SSLSocketFactory and limits the enabled protocols of each socket it creates to TLS
 * 1.2 when that socket supports it. enableTls12OnPreLollipop installs such a factory on an
 * OkHttpClient.Builder only on API levels 16 to 21. That factory is built from a TLSv1.2
 * SSLContext and the platform's default trust managers. On other levels the builder is returned as
 * it came. If the setup throws, the error is only logged. Every createSocket overload delegates
 * and then passes the socket through patch; the cipher-suite queries are forwarded unchanged.
 */
package com.evrovel.myapplication.network;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/** Android 4.1–5.0 support TLS 1.2 but leave it off: this factory turns it on for every socket. */
public class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * The single protocol enabled on patched sockets; older versions are left off.
     */
    private static final String[] TLS_V12_ONLY = {"TLSv1.2"};
    private final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder builder) {
        // 16 to 21 inclusive; from 22 on the factory is not installed.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                tmf.init((KeyStore) null);
                TrustManager[] trustManagers = tmf.getTrustManagers();
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, trustManagers, null);
                // OkHttp takes a trust manager next to the factory; the first one from the default
                // factory is cast to X509TrustManager.
                builder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), (X509TrustManager) trustManagers[0]);
            } catch (Exception e) {
                Log.e("Tls12SocketFactory", "Error while setting TLS 1.2", e);
            }
        }
        return builder;
    }

    /**
     * A socket that is not an SSLSocket, or that does not list TLSv1.2 as supported, comes back
     * untouched and keeps the delegate's defaults.
     */
    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            String[] supported = ((SSLSocket) s).getSupportedProtocols();
            if (Arrays.asList(supported).contains("TLSv1.2")) ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
        }
        return s;
    }

    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return patch(delegate.createSocket(s, host, port, autoClose)); }
    @Override public Socket createSocket(String host, int port) throws IOException { return patch(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return patch(delegate.createSocket(host, port, localHost, localPort)); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return patch(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return patch(delegate.createSocket(address, port, localAddress, localPort)); }
}
