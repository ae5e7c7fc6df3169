/*
 * An SSLSocketFactory wrapper that passes each socket request to the factory of a
 * default-initialised SSLContext. It then limits each returned SSL socket to the two protocol
 * names from NativeBridge.a(540) and a(541). Cipher-suite queries go straight to the delegate. All
 * five createSocket overloads follow the same path, creating through the delegate and then calling
 * enableProtocols, so any new overload must do the same to keep the limit.
 */
package com.ralsalor.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.bridge2.NativeBridge;
import com.ralsalor.config.ClientLogger;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Set once in the constructor; all socket creation and cipher queries go through it.
     */
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // The context protocol comes from NativeBridge.a(538); a name the platform doesn't know
        // throws NoSuchAlgorithmException out of the constructor.
        SSLContext context = SSLContext.getInstance(NativeBridge.a(538));
        // With null arguments, the installed providers supply the key and trust managers and the
        // default SecureRandom is used.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    /**
     * Sockets that aren't SSLSockets are returned unchanged. setEnabledProtocols throws
     * IllegalArgumentException if the socket doesn't support one of the names, and that error
     * surfaces from createSocket.
     */
    private Socket enableProtocols(Socket socket) {
        String methodName = NativeBridge.a(539);
        ClientLogger.enter(TlsSocketFactory.class.getSimpleName(), methodName);
        if ((socket != null) && (socket instanceof SSLSocket)) {
            ((SSLSocket)socket).setEnabledProtocols(new String[] {NativeBridge.a(540), NativeBridge.a(541)});
        }

        ClientLogger.exit(TlsSocketFactory.class.getSimpleName(), methodName);
        return socket;
    }

    /**
     * Layered overload that wraps an already connected socket s; autoClose decides whether closing
     * the SSL socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        String methodName = NativeBridge.a(546);
        ClientLogger.enter(TlsSocketFactory.class.getSimpleName(), methodName);
        // Enter and exit are both logged before the delegate call, so the pair appears even when
        // creation throws; the other overloads follow the same order.
        ClientLogger.exit(TlsSocketFactory.class.getSimpleName(), methodName);
        return enableProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        String methodName = NativeBridge.a(547);
        ClientLogger.enter(TlsSocketFactory.class.getSimpleName(), methodName);
        ClientLogger.exit(TlsSocketFactory.class.getSimpleName(), methodName);
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        String methodName = NativeBridge.a(548);
        ClientLogger.enter(TlsSocketFactory.class.getSimpleName(), methodName);
        ClientLogger.exit(TlsSocketFactory.class.getSimpleName(), methodName);
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        String methodName = NativeBridge.a(542);
        ClientLogger.enter(TlsSocketFactory.class.getSimpleName(), methodName);
        ClientLogger.exit(TlsSocketFactory.class.getSimpleName(), methodName);
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        String methodName = NativeBridge.a(543);
        ClientLogger.enter(TlsSocketFactory.class.getSimpleName(), methodName);
        ClientLogger.exit(TlsSocketFactory.class.getSimpleName(), methodName);
        return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        String methodName = NativeBridge.a(544);
        ClientLogger.enter(TlsSocketFactory.class.getSimpleName(), methodName);
        ClientLogger.exit(TlsSocketFactory.class.getSimpleName(), methodName);
        return enableProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        String methodName = NativeBridge.a(545);
        ClientLogger.enter(TlsSocketFactory.class.getSimpleName(), methodName);
        ClientLogger.exit(TlsSocketFactory.class.getSimpleName(), methodName);
        return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }
    
}
