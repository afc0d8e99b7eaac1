/*
 * Holds one codec change as a fixed record: the unsupported remote codec, the codec now in use,
 * the previous one, a kind string and the participant that caused it, all set once in the
 * constructor and read through getters.
 */
package live.videosdk.rtc.android;

/**
 * Details about a dynamic codec change event
 */
public class CodecChangeInfo {
  private final VideoCodec unsupportedRemoteCodec;
  private final VideoCodec currentCodec;
  private final VideoCodec previousCodec;
  private final String kind;
  private final Participant causedBy;

  public CodecChangeInfo(
      VideoCodec unsupportedRemoteCodec,
      VideoCodec currentCodec,
      VideoCodec previousCodec,
      String kind,
      Participant causedBy) {
    this.unsupportedRemoteCodec = unsupportedRemoteCodec;
    this.currentCodec = currentCodec;
    this.previousCodec = previousCodec;
    this.kind = kind;
    this.causedBy = causedBy;
  }

  public VideoCodec getUnsupportedRemoteCodec() {
    return unsupportedRemoteCodec;
  }

  public VideoCodec getCurrentCodec() {
    return currentCodec;
  }

  public VideoCodec getPreviousCodec() {
    return previousCodec;
  }

  public String getKind() {
    return kind;
  }

  public Participant getCausedBy() {
    return causedBy;
  }

  @Override
  public String toString() {
    // The participant is printed by its id only, and as null when absent, so a null causedBy does
    // not throw here.
    return "CodecChangeInfo{"
        + "unsupportedRemoteCodec="
        + unsupportedRemoteCodec
        + ", currentCodec="
        + currentCodec
        + ", previousCodec="
        + previousCodec
        + ", kind="
        + kind
        + ", causedBy="
        + (causedBy != null ? causedBy.getId() : null)
        + '}';
  }
}
