package de.quarovo.sockets.server.async;

import java.nio.channels.CompletionHandler;

public class ReadCompletionHandler implements CompletionHandler<Integer, Void> {

    private final AsyncClientConnection asyncClient;

    public ReadCompletionHandler(AsyncClientConnection asyncClient) {
        this.asyncClient = asyncClient;
    }


    @Override
    public void completed(Integer bytesRead, Void attachment) {
        // Flip so consumeReadBytes sees the bytes just read; it clears the buffer afterwards.
        asyncClient.getBuffer().flip();
        asyncClient.consumeReadBytes();
        // Each completed read schedules the next one on the same buffer and handler.
        asyncClient.getAsyncSocketChannel().read(asyncClient.getBuffer(), null, this);
    }

    @Override
    public void failed(Throwable throwable, Void attachment) {
        throwable.printStackTrace();
    }
}
