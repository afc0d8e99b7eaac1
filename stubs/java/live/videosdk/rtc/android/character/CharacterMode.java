// Stand-in for the voice SDK's CharacterMode enum (AI characters), a feature the app never uses.
package live.videosdk.rtc.android.character;

public enum CharacterMode {
}
