// Stand-in for the voice SDK's RoomStore: the room state RoomClient keeps (the local peer, the remote
// peers and their consumers) and Meeting and VideoSDK read.
package live.videosdk.rtc.android.lib.lv;

import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.model.Me;
import live.videosdk.rtc.android.lib.model.Peers;

public class RoomStore {
    /** Empty until the RoomClient built for this store fills in the local peer. */
    private final SupplierMutableLiveData<Me> me = new SupplierMutableLiveData<>(null);
    private final SupplierMutableLiveData<Peers> peers = new SupplierMutableLiveData<>(new Peers());
    private final SupplierMutableLiveData<Consumers> consumers = new SupplierMutableLiveData<>(new Consumers());

    public SupplierMutableLiveData<Me> getMe() {
        return me;
    }

    public SupplierMutableLiveData<Peers> getPeers() {
        return peers;
    }

    public SupplierMutableLiveData<Consumers> getConsumers() {
        return consumers;
    }
}
