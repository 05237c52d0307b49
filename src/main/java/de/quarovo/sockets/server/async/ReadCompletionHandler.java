/*
 * Read callback that keeps one read outstanding per connection: each completed read flips the
 * buffer, hands the bytes to the connection, then starts the next read into the same buffer. End
 * of stream or a failed read closes the channel, and no further read is started.
 */
package de.quarovo.sockets.server.async;

import java.io.IOException;
import java.nio.channels.CompletionHandler;

public class ReadCompletionHandler implements CompletionHandler<Integer, Void> {

    private final AsyncClientConnection asyncClient;

    public ReadCompletionHandler(AsyncClientConnection asyncClient) {
        this.asyncClient = asyncClient;
    }


    @Override
    public void completed(Integer bytesRead, Void attachment) {
        // End of stream: the client closed, so no further read is scheduled.
        if (bytesRead == -1) {
            close();
            return;
        }
        // Sets the limit to the bytes read and the position to 0, as consumeReadBytes expects.
        asyncClient.getBuffer().flip();
        asyncClient.consumeReadBytes();
        // Issued after consumeReadBytes has cleared the buffer, so new bytes start at position 0.
        asyncClient.getAsyncSocketChannel().read(asyncClient.getBuffer(), null, this);
    }

    @Override
    public void failed(Throwable throwable, Void attachment) {
        throwable.printStackTrace();
        close();
    }

    private void close() {
        try {
            asyncClient.getAsyncSocketChannel().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
