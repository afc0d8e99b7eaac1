package com.calvizo.ludo;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/** Role frames (super_admin / manager / country_official / all_country_official).
 *  Each frame is an animated drawable loaded through Glide; the avatar is not
 *  drawn by the frame itself, `view()` returns only the frame ImageView.
 *  Static (non-animated) fallbacks are used if the animated resource fails to load. */
final class RoleFrames {
  private RoleFrames() {}

  /**
   * Only these four exact codes match. Null or any other code returns false.
   */
  static boolean handles(String code) {
    return "super_admin_frame".equals(code) || "manager_frame".equals(code)
        || "country_official_frame".equals(code) || "all_country_official_frame".equals(code);
  }

  /* Frame width derived from the avatar size and the frame's hole fraction. */
  static int widthFor(String code, int avatarPx) {
    // The frame is scaled so its transparent hole matches the avatar. For avatar 100px,
    // super_admin gives 100/0.57 ≈ 175, manager gives 180, and both country frames give 193.
    float hole = "manager_frame".equals(code) ? 0.555f : 0.57f;
    if ("country_official_frame".equals(code) || "all_country_official_frame".equals(code)) hole = 0.517f;
    return Math.round(avatarPx / hole);
  }

  static int heightFor(String code, int widthPx) {
    float ratio;
    if ("manager_frame".equals(code)) ratio = 1.1166667f;
    else if ("country_official_frame".equals(code)) ratio = 1.4722222f;
    else if ("all_country_official_frame".equals(code)) ratio = 1.5638889f;
    else ratio = 1.1111112f;
    return Math.round(widthPx * ratio);
  }

  /* Vertical hole position as a fraction of card height. */
  static float holeY(String code) {
    if ("manager_frame".equals(code)) return 0.479f;
    if ("country_official_frame".equals(code)) return 0.571f;
    if ("all_country_official_frame".equals(code)) return 0.395f;
    // Unrecognised codes fall back to super_admin values, here and in both resource lookups.
    return 0.4825f;
  }

  static int animatedRes(String code) {
    if ("manager_frame".equals(code)) return R.drawable.manager_frame;
    if ("country_official_frame".equals(code)) return R.drawable.country_official_frame;
    if ("all_country_official_frame".equals(code)) return R.drawable.all_country_official_frame;
    return R.drawable.super_admin_frame;
  }

  static int staticRes(String code) {
    if ("manager_frame".equals(code)) return R.drawable.manager_frame_static;
    if ("country_official_frame".equals(code)) return R.drawable.country_official_frame_static;
    if ("all_country_official_frame".equals(code)) return R.drawable.all_country_official_frame_static;
    return R.drawable.super_admin_frame_static;
  }

  /** Animated frame ImageView decoded at the source size. */
  static ImageView view(Context ctx, String code) {
    // A targetW of 0 means no override, so Glide decodes at the source size.
    return view(ctx, code, 0);
  }

  static ImageView view(Context ctx, String code, int targetW) {
    ImageView iv = new ImageView(ctx);
    // FIT_XY stretches the frame to the view bounds. Callers should size the view with widthFor
    // and heightFor to keep its proportions.
    iv.setScaleType(ImageView.ScaleType.FIT_XY);
    iv.setAdjustViewBounds(false);
    iv.setContentDescription("Role frame");
    iv.setClickable(false);
    iv.setFocusable(false);
    RequestManager rm = Glide.with(ctx);
    // Nothing is written to the disk cache. If the animated resource fails, the matching static
    // drawable is shown instead.
    RequestOptions opts = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
        .error(staticRes(code))
        .format(DecodeFormat.PREFER_ARGB_8888);
    if (targetW > 0) {
      int h = heightFor(code, targetW);
      /* Decode at the exact display size, not the source's. */
      opts = opts.override(targetW, h);
    }
    rm.load(animatedRes(code))
        .apply(opts)
        .into(iv);
    return iv;
  }
}
