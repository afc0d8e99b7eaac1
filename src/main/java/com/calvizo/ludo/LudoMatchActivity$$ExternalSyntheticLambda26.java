package com.calvizo.ludo;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.util.List;

@LambdaMethod(
  holder = "Lcom/calvizo/ludo/LudoMatchActivity;",
  method = "lambda$sendGifts$33",
  proto = "(Ljava/lang/String;Ljava/lang/String;ILjava/util/List;Lcom/calvizo/ludo/GiftCombo$Result;)V"
)
@SynthesizedClassV2(apiLevel = -2, kind = 28, versionHash = "8052e0ef0af91e082f8addbbb306731451cf52174e715027b3ed66999f7a84f9")
public final class LudoMatchActivity$$ExternalSyntheticLambda26 implements GiftCombo.Sender {
  /**
   * Passes the four captured constructor values, in order, followed by the combo result on each
   * send.
   */
  @Override
  public final void send(GiftCombo.Result result) {f$0._lambda$sendGifts$33$com_calvizo_ludo_LudoMatchActivity(f$1, f$2, f$3, f$4, result);}
  public final LudoMatchActivity f$0;
  public final java.lang.String f$1;
  public final java.lang.String f$2;
  public final int f$3;
  public final List f$4;
  /**
   * Holds the activity and the values it captured, unchanged, until send is called.
   */
  public LudoMatchActivity$$ExternalSyntheticLambda26(LudoMatchActivity activity, java.lang.String f$1, java.lang.String f$2, int f$3, List f$4) {
    this.f$0 = activity;
    this.f$1 = f$1;
    this.f$2 = f$2;
    this.f$3 = f$3;
    this.f$4 = f$4;
  }
}
