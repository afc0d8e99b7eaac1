// Stand-in for the voice SDK's SupplierMutableLiveData: here a plain holder of one room-state object,
// which RoomClient changes in place.
package live.videosdk.rtc.android.lib.lv;

public class SupplierMutableLiveData<T> {
    private volatile T value;

    public SupplierMutableLiveData(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
