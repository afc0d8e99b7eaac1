// Stand-in for the voice SDK's Consumers: the remote tracks the local peer receives, by consumer id.
package live.videosdk.rtc.android.lib.model;

import io.github.crow_misia.mediasoup.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Consumers {
    /** A consumer with its layer state; audio has a single layer, so the temporal layer stays 0. */
    public static class ConsumerWrapper {
        private final Consumer consumer;

        public ConsumerWrapper(Consumer consumer) {
            this.consumer = consumer;
        }

        public Consumer getConsumer() {
            return consumer;
        }

        public int getTemporalLayer() {
            return 0;
        }
    }

    private final Map<String, ConsumerWrapper> consumers = new ConcurrentHashMap<>();

    public void addConsumer(Consumer consumer) {
        consumers.put(consumer.getId(), new ConsumerWrapper(consumer));
    }

    public void removeConsumer(String consumerId) {
        consumers.remove(consumerId);
    }

    public ConsumerWrapper getConsumer(String consumerId) {
        return consumers.get(consumerId);
    }

    public void clear() {
        consumers.clear();
    }
}
