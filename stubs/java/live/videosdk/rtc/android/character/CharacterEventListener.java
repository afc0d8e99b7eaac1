// Stand-in for the voice SDK's CharacterEventListener (AI characters), a feature the app never uses.
package live.videosdk.rtc.android.character;

import live.videosdk.rtc.android.Stream;

public interface CharacterEventListener {
    default void onCharacterJoined(Character character) {
    }

    default void onCharacterLeft() {
    }

    default void onCharacterStateChanged(CharacterState state) {
    }

    default void onStreamEnabled(Stream stream) {
    }

    default void onStreamDisabled(Stream stream) {
    }

    default void onCharacterMessage(CharacterMessage message) {
    }

    default void onUserMessage(UserMessage message) {
    }
}
