/*
 * Accept callback: on each new socket it first schedules the next accept so the server keeps
 * listening, then wraps the channel in an AsyncClientConnection and registers it. After a failure
 * it only prints the error and schedules no further accept.
 */
package de.quarovo.sockets.server.async;

import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

public class AcceptCompletionHandler implements CompletionHandler<AsynchronousSocketChannel, Void> {
    private final AsyncNIOServer server;

    public AcceptCompletionHandler(AsyncNIOServer server) {
        this.server = server;
    }

    @Override
    public void completed(AsynchronousSocketChannel asyncSocketChannel, Void attachment) {
        server.accept(this);
        server.addAsyncConnection(new AsyncClientConnection(server, asyncSocketChannel));
    }

    @Override
    public void failed(Throwable throwable, Void attachment) {
        throwable.printStackTrace();
    }
}
