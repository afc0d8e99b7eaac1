/*
 * Carries a numeric error code alongside the exception message.
 */
package live.videosdk.rtc.android.lib;

class ErrorException extends Exception {
    private final int code;

    ErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
