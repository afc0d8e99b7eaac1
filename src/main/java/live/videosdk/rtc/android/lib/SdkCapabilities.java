/*
 * Turns the configured camera and screen-share profiles into preset tables, then uses them to
 * build WebRTC send encodings and to choose receive layers. setPresets must run first. It fills
 * the three static preset maps that computeVideoEncodings, determineAppropriatePreset and the
 * default simulcast helpers read, and until then those maps are empty and no preset is found.
 * computeVideoEncodings picks a preset by size and aspect ratio and may build up to three
 * simulcast layers, which encodingsFromPresets turns into rid-tagged encodings.
 * getResolutionScaling and getAdaptivePreferredLayers read such encodings back to pick spatial and
 * temporal layers for a viewport.
 */
package live.videosdk.rtc.android.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import live.videosdk.rtc.android.Config;
import live.videosdk.rtc.android.VideoCodec;
import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCapabilities {
    private static final String TAG = "SDK Capabilities";
    /**
     * Video profiles whose aspectRatio is oneSixNine, keyed by profile name; rebuilt by
     * setPresets.
     */
    private static JSONObject videoPresets169 = new JSONObject();
    private static JSONObject videoPresets43 = new JSONObject();
    /**
     * Screen-share profiles keyed by name, each given an encoding built from its single bitrate.
     */
    private static JSONObject screenPresets = new JSONObject();
    /**
     * Simulcast rids from the lowest to the highest layer; their count caps encodingsFromPresets
     * at three layers.
     */
    private static final String[] videoRids = {"q", "h", "f"};

    public static void setPresets(){
        // Fresh maps on every call, so repeated calls replace the presets rather than add to them.
        videoPresets169 = new JSONObject();
        videoPresets43 = new JSONObject();
        screenPresets = new JSONObject();

        Iterator<String> videoProfileKeyIterator = Config.getVideoProfiles().keys();
        while (videoProfileKeyIterator.hasNext()) {
            String key = videoProfileKeyIterator.next();
            JSONObject presetToModify = null;
            try {
                presetToModify = Config.getVideoProfiles().getJSONObject(key);
                // A profile with any other aspectRatio goes into neither map but still gets an
                // encoding below.
                if("oneSixNine".equals(presetToModify.optString("aspectRatio"))) {
                    videoPresets169.put(key, presetToModify);
                } else if("fourThree".equals(presetToModify.optString("aspectRatio"))) {
                    videoPresets43.put(key, presetToModify);
                }

                // The encoding is added after the profile is stored, but the map holds the same
                // object, so the stored preset gains it too; the default maxBitrate is always the
                // BALANCED entry of bitrates, whatever mode callers use later.
                JSONObject encodingJsonObject = new JSONObject();
                JSONObject bitrates = presetToModify.getJSONObject("bitrates");
                encodingJsonObject.put("maxBitrate", bitrates.get(BitrateMode.BALANCED.name()));
                encodingJsonObject.put("maxFramerate",presetToModify.get("frameRate"));
                presetToModify.put("encoding", encodingJsonObject);
            } catch (JSONException e) {
                // A profile without bitrates or frameRate stays in its aspect map with no
                // encoding, and the loop goes on to the next key.
                e.printStackTrace();
            }
        }
        Iterator<String> screenShareProfileKeyItr = Config.getScreenShareProfiles().keys();
        while (screenShareProfileKeyItr.hasNext()){
            String key = screenShareProfileKeyItr.next();
            try {
                JSONObject screenPreset = Config.getScreenShareProfiles().getJSONObject(key);
                screenPresets.put(key, screenPreset);

                JSONObject encodingJsonObject = new JSONObject();
                // Screen profiles carry a single bitrate instead of a per-mode bitrates object.
                encodingJsonObject.put("maxBitrate", screenPreset.get("bitrate"));
                encodingJsonObject.put("maxFramerate",screenPreset.get("frameRate"));
                screenPreset.put("encoding", encodingJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Lower layers for a 16:9 source: h144p_w176p taken from the 4:3 map and h360p_w640p from the
     * 16:9 map. A missing key throws inside the try and leaves a shorter array.
     */
    private static JSONArray defaultSimulcastPresets169() {
        JSONArray defaultSimulcastPresets169 = new JSONArray();
        try {
            defaultSimulcastPresets169.put(videoPresets43.get("h144p_w176p"));
            defaultSimulcastPresets169.put(videoPresets169.get("h360p_w640p"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultSimulcastPresets169;
    }

    /**
     * Chooses by exact width and height: 1440x1080 gets h240p_w320p and h480p_w640p, 960x720 gets
     * h144p_w176p and h480p_w640p, and any other size, a portrait 1080x1440 included, gets
     * h144p_w176p and h240p_w320p.
     */
    private static JSONArray defaultSimulcastPresets43(JSONObject original) {
        JSONArray defaultSimulcastPresets43 = new JSONArray();
        try {
            if (original.get("width").equals(1440) && original.get("height").equals(1080)) {
                defaultSimulcastPresets43.put(videoPresets43.get("h240p_w320p"));
                defaultSimulcastPresets43.put(videoPresets43.get("h480p_w640p"));
            } else if (original.get("width").equals(960) && original.get("height").equals(720)) {
                defaultSimulcastPresets43.put(videoPresets43.get("h144p_w176p"));
                defaultSimulcastPresets43.put(videoPresets43.get("h480p_w640p"));
            } else {
                defaultSimulcastPresets43.put(videoPresets43.get("h144p_w176p"));
                defaultSimulcastPresets43.put(videoPresets43.get("h240p_w320p"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultSimulcastPresets43;
    }
    
    /**
     * options must not be null. The result is empty when there is neither an encoding option nor
     * simulcast, or when either dimension is zero. Without simulcast it holds one encoding. With
     * simulcast it holds up to three rid-tagged layers, and any custom encoding option is ignored.
     */
    public static JSONArray computeVideoEncodings(boolean isScreenShare, int width, int height,
                                                  JSONObject options, int maxLayers, 
                                                  BitrateMode bitrateMode, VideoCodec videoCodec) {
        JSONArray jsonArray = new JSONArray();
        JSONObject videoEncodingOptions = null;
        boolean useSimulcast = false;
        if(!(options.length() == 0)){
            if (options.has("videoEncoding"))
                try {
                    videoEncodingOptions = options.getJSONObject("videoEncoding");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            // screenShareEncoding overrides videoEncoding only for screen shares.
            if(isScreenShare && options.has("screenShareEncoding")){
                try {
                    videoEncodingOptions = options.getJSONObject("screenShareEncoding");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(options.has("simulcast")){
               useSimulcast = options.optBoolean("simulcast");
            }
        }

        if ((videoEncodingOptions != null || useSimulcast) && width != 0 && height != 0) {
            if (!useSimulcast) {
                if (videoEncodingOptions != null) {
                    // A caller-supplied encoding goes in unchanged, with no codec bitrate
                    // adjustment.
                    jsonArray.put(videoEncodingOptions);
                } else {
                    JSONObject videoPreset = determineAppropriatePreset(isScreenShare, width, height);
                    if (videoPreset != null && videoPreset.has("encoding")) {
                        JSONObject encodingObj = videoPreset.optJSONObject("encoding");
                        // Only camera encodings get the codec-adjusted bitrate; a screen share, or
                        // a null codec, keeps the preset's value.
                        if (encodingObj != null && !isScreenShare && videoCodec != null) {
                            try {
                                int rawBitrate = encodingObj.optInt("maxBitrate");
                                int effectiveBitrate = VideoCodec.getEffectiveBitrate(videoCodec, rawBitrate);
                                SdkTracer.internal("computeVideoEncodings (non-simulcast): rawBitrate=" + rawBitrate + " effectiveBitrate=" + effectiveBitrate + " codec=" + videoCodec, ComponentCategory.MEDIA);
                                // Copying through a JSON string keeps the shared preset's encoding
                                // at its unadjusted bitrate.
                                JSONObject adjusted = new JSONObject(encodingObj.toString());
                                adjusted.put("maxBitrate", effectiveBitrate);
                                jsonArray.put(adjusted);
                            } catch (JSONException e) {
                                jsonArray.put(encodingObj);
                            }
                        } else {
                            jsonArray.put(encodingObj);
                        }
                    }
                }
            } else {
                JSONObject videoPreset = determineAppropriatePreset(isScreenShare, width, height);
                // No preset means the preset maps are empty, so simulcast yields an empty array.
                if (videoPreset == null) return jsonArray;

                // The top layer uses the real capture size but takes frame rate, aspect ratio and
                // bitrates from the matched preset, with maxBitrate read for the requested
                // bitrateMode rather than BALANCED.
                JSONObject original = new JSONObject();
                try {
                    original.put("width", width);
                    original.put("height", height);
                    original.put("frameRate", videoPreset.get("frameRate"));
                    original.put("aspectRatio", videoPreset.get("aspectRatio"));
                    JSONObject encodingJsonObject = new JSONObject();
                    JSONObject bitrates = videoPreset.getJSONObject("bitrates");
                    int rawOrigBitrate = bitrates.getInt(bitrateMode.name());
                    int effectiveOrigBitrate = VideoCodec.getEffectiveBitrate(videoCodec, rawOrigBitrate);
                    encodingJsonObject.put("maxBitrate", effectiveOrigBitrate);
                    encodingJsonObject.put("maxFramerate",videoPreset.get("frameRate"));
                    original.put("encoding", encodingJsonObject);
                    // bitrates is kept so that encodingsFromPresets reads this mode's raw value
                    // again for this layer.
                    original.put("bitrates", bitrates);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A preset lacking these fields gives no encodings at all rather than a
                    // partial layer.
                    return new JSONArray();
                }

                // Screen shares get no lower layers, so low and middle stay null and they fall
                // through to a single layer.
                JSONArray presets = defaultSimulcastLayers(isScreenShare, original);
                try {
                    JSONObject low = presets.length() > 0 ? presets.getJSONObject(0) : null;
                    JSONObject middle = presets.length() > 1 ? presets.getJSONObject(1) : null;
                    // Layers are chosen by the longer side. For example, 1280x720 with maxLayers 3
                    // keeps all three; if the low and middle presets are 144 and 360 high, the
                    // scales come out 5.0, 2.0 and 1.0 under rids q, h and f.
                    int size = Math.max(width, height);

                    JSONArray presetsArray = new JSONArray();
                    if (size >= 960 && middle != null && low != null) {
                        presetsArray.put(low);
                        presetsArray.put(middle);
                        presetsArray.put(original);
                        if (maxLayers >= 3) return encodingsFromPresets(height, presetsArray, bitrateMode, videoCodec);
                        if (maxLayers == 2) {
                            // Removing index 1 leaves the lowest layer and the full-size one, so
                            // the two layers still span the widest range.
                            presetsArray.remove(1);
                            return encodingsFromPresets(height, presetsArray, bitrateMode, videoCodec);
                        } else {
                            // A maxLayers of 1 or less sends only the full-size layer.
                            JSONArray singleLayer = new JSONArray();
                            singleLayer.put(original);
                            return encodingsFromPresets(height, singleLayer, bitrateMode, videoCodec);
                        }
                    } else if (size >= 360 && low != null) {
                        // If MAX_LAYERS is 2 or 3, add an extra low layer only if its aspect ratio isn't oneSixNine
                        if (!low.optString("aspectRatio").equals("oneSixNine") && (maxLayers == 2 || maxLayers == 3))
                            presetsArray.put(low);
                        presetsArray.put(original);
                        return encodingsFromPresets(height, presetsArray, bitrateMode, videoCodec);
                    }else {
                        // Below 360, or with no low preset, only the full-size layer is sent.
                        presetsArray.put(original);
                        return  encodingsFromPresets(height, presetsArray, bitrateMode, videoCodec);
                    }
                } catch (JSONException e) {
                    // A parse failure here falls through to the empty array.
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * The rid comes from each preset's position, so presets must be ordered low to high, and
     * entries past the third are ignored. scaleResolutionDownBy is the capture height divided by
     * the preset height. The raw bitrate prefers the preset's bitrates entry for bitrateMode over
     * its encoding.maxBitrate, and the codec adjustment is applied after that.
     */
    private static JSONArray encodingsFromPresets(int height, JSONArray presetsArray, BitrateMode bitrateMode, VideoCodec videoCodec) {
        JSONArray encodings = new JSONArray();
        for (int i = 0; i < presetsArray.length(); i++){
            if(i < videoRids.length) {
                try {
                    JSONObject preset = presetsArray.getJSONObject(i);
                    int presetHeight = preset.getInt("height");
                    double scale = (double) height / presetHeight;
                    String rid = videoRids[i];
                    JSONObject encoding = new JSONObject();
                    JsonUtils.jsonPut(encoding, "rid", rid);
                    JsonUtils.jsonPut(encoding, "scaleResolutionDownBy", scale);
                    JSONObject presetEncoding = preset.getJSONObject("encoding");
                    JSONObject presetBitrates = preset.optJSONObject("bitrates");
                    int rawBitrate;
                    // Lower layers are stored profiles that still have bitrates, so they also
                    // follow the requested mode rather than the BALANCED default written into
                    // their encoding.
                    if (presetBitrates != null && presetBitrates.has(bitrateMode.name())) {
                        rawBitrate = presetBitrates.getInt(bitrateMode.name());
                    } else {
                        rawBitrate = presetEncoding.getInt("maxBitrate");
                    }
                    int effectiveBitrate = VideoCodec.getEffectiveBitrate(videoCodec, rawBitrate);
                    JsonUtils.jsonPut(encoding, "maxBitrate", effectiveBitrate);
                    JsonUtils.jsonPut(encoding, "maxFramerate", presetEncoding.getString("maxFramerate"));

                    SdkTracer.internal("encodingsFromPresets: rid=" + rid + " rawBitrate=" + rawBitrate + " effectiveBitrate=" + effectiveBitrate + " codec=" + videoCodec, ComponentCategory.MEDIA);
                    encodings.put(encoding);
                }catch (JSONException e){
                    // On a parse failure the preset's own encoding object is tagged with the rid
                    // and reused. For low and middle layers, that is the stored preset's encoding,
                    // which then gains a rid and keeps its unscaled, unadjusted values.
                    try {
                        JSONObject preset = presetsArray.getJSONObject(i);
                        JSONObject encodingData = preset.optJSONObject("encoding");
                        if (encodingData != null) {
                            JsonUtils.jsonPut(encodingData, "rid", videoRids[i]);
                            encodings.put(encodingData);
                        }
                    } catch (JSONException e1) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return encodings;
    }

    /**
     * Returns the first preset, in the map's key order, whose width is at least the longer side.
     * Failing that it returns the last preset, and null when there are none. Because it takes the
     * first match and not the narrowest, the result depends on the order in which the profiles
     * were stored.
     */
    private static JSONObject determineAppropriatePreset(boolean isScreenShare,
                                                         int width, int height) {
        JSONArray presets = presetsForResolution(isScreenShare, width, height);
        JSONObject matchedPreset = null;
        try {
            int size = Math.max(width, height);
            for (int i = 0; i < presets.length(); i++) {
                JSONObject preset = presets.getJSONObject(i);
                if (preset.getInt("width") >= size) {
                    matchedPreset = preset;
                    break;
                }
            }
            if (matchedPreset == null && presets.length() > 0) {
                matchedPreset = presets.getJSONObject(presets.length()-1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return matchedPreset;
    }

    private static JSONArray presetsForResolution(boolean isScreenShare,
                                                  int width, int height) {
        JSONArray jsonArray = new JSONArray();
        // Screen shares get every screen preset, whatever the size.
        if (isScreenShare) {
            try {
                Iterator<String> keys = screenPresets.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    jsonArray.put(screenPresets.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonArray;
        }
        // Compares the long-to-short ratio with 16/9 and 4/3: 1280x720 gives 1.78 and the 16:9
        // map, 640x480 gives 1.33 and the 4:3 map, 1.5 is nearer 4/3, and ties go to 4:3.
        double norm = width > height ? (double) width / height : (double) height/width;
        if (Math.abs(norm - 16.0 / 9) < Math.abs(norm - 4.0 / 3)) {
            Iterator<String> keys = videoPresets169.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    jsonArray.put(videoPresets169.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonArray;
        } else {
            Iterator<String> keys = videoPresets43.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                try {
                    jsonArray.put(videoPresets43.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonArray;
        }
    }

    /**
     * The aspectRatio copied from the matched preset picks the helper; anything other than
     * oneSixNine uses the 4:3 layers.
     */
    private static JSONArray defaultSimulcastLayers(boolean isScreenShare, JSONObject original) {
        if (isScreenShare) return new JSONArray();
        try {
            String aspectRatio = original.optString("aspectRatio");
            if ("oneSixNine".equals(aspectRatio)) {
                return defaultSimulcastPresets169();
            } else {
                return defaultSimulcastPresets43(original);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Returns each encoding's downscale factor from the lowest layer to the highest, or null for
     * null input.
     */
    public static List<Integer> getResolutionScaling(JSONArray encodings) {
        List<Integer> resolutionScaling = new ArrayList<>();
        if (encodings == null) return null;
        // A single encoding is treated as three spatial layers, giving [4, 2, 1].
        if (encodings.length() == 1) {
            int spatialLayers = 3;
            for (int i = 0; i < spatialLayers; i++)
                resolutionScaling.add((int)Math.pow(2, spatialLayers - i - 1));
            return resolutionScaling;
        } else {
            boolean scaleResolutionDownByDefined = false;
            for (int i = 0; i < encodings.length(); i++) {
                JSONObject encoding = encodings.optJSONObject(i);
                if (!encoding.isNull("scaleResolutionDownBy")) {
                    scaleResolutionDownByDefined = true;
                    // optInt truncates, so 2.5 becomes 2, and anything below 1 becomes 1.
                    resolutionScaling.add(Math.max(1, encoding.optInt("scaleResolutionDownBy")));
                }
                else {
                    resolutionScaling.add(1);
                }
            }
            // When no encoding gives a factor, powers of two are used instead; for example, three
            // encodings give [4, 2, 1].
            if (!scaleResolutionDownByDefined) {
                for (int i = 0; i < encodings.length(); i++) {
                    resolutionScaling.set(i, (int)Math.pow(2, encodings.length() - i -1));
                }
            }
            return resolutionScaling;
        }
    }

    /**
     * Picks layers for a consumer from its on-screen size. The result holds consumerId and the
     * chosen layers. It is null for a null consumer, a null scaling list, or any failure, such as
     * app data missing width, height or encodings.
     */
    public static JSONObject getAdaptivePreferredLayers(Consumers.ConsumerWrapper consumer, int viewportWidth, int viewportHeight) {
        if (consumer == null) return null;
        JSONObject result = new JSONObject();
        String id = consumer.getConsumer().getId();
        JsonUtils.jsonPut(result, "consumerId", id);
        try {
            JSONObject consumerAppData = new JSONObject(consumer.getConsumer().getAppData());
            int width = consumerAppData.getInt("width");
            int height = consumerAppData.getInt("height");
            JSONArray encodings = consumerAppData.getJSONArray("encodings");
            List<Integer> resolutionScaling = SdkCapabilities.getResolutionScaling(encodings);
            if (resolutionScaling == null)
                return null;
            double adaptiveScalingFactor = 0.75;
            int newPreferredSpatialLayer = 0;
            int newPreferredTemporalLayer;
            // Walks up from layer 0 and stops at the first layer whose size, after the 0.75
            // factor, exceeds the viewport; layer 0 is kept even when it does not fit. For
            // example, 1280x720 with [4, 2, 1] and a 500x300 viewport: 240x135 and 480x270 fit,
            // 960x540 does not, so the spatial layer is 1.
            for (int i = 0; i < resolutionScaling.size(); i++) {
                double widthAtCurrentLayer =  (width * adaptiveScalingFactor) / resolutionScaling.get(i);
                double heightAtCurrentLayer = (height * adaptiveScalingFactor) / resolutionScaling.get(i);
                if (viewportWidth >= widthAtCurrentLayer && viewportHeight >= heightAtCurrentLayer)
                    newPreferredSpatialLayer = i;
                else
                    break;
            }
            // Starts one below the consumer's temporal layer, or at 2 when none is set.
            newPreferredTemporalLayer = (consumer.getTemporalLayer() > 0 ? consumer.getTemporalLayer() : 3) - 1;
            // Only at spatial layer 0, the temporal layer drops one step when the viewport is
            // under half the lowest layer in both dimensions, and another step under a quarter,
            // never going below 0. For example, 1280x720 at scale 4 gives 320x180, and a 70x40
            // viewport takes 2 down to 0.
            if (newPreferredSpatialLayer == 0 && newPreferredTemporalLayer > 0) {
                // Integer division drops the fraction before the value widens to double.
                double lowestLevelWidth = width / resolutionScaling.get(0);
                double lowestLevelHeight = height / resolutionScaling.get(0);
                if (viewportWidth < 0.5 * lowestLevelWidth && viewportHeight < 0.5 * lowestLevelHeight)
                    newPreferredTemporalLayer--;
                if (newPreferredTemporalLayer > 0 && viewportWidth < 0.25 * lowestLevelWidth && viewportHeight < 0.25 * lowestLevelHeight)
                    newPreferredTemporalLayer--;
            }
            JsonUtils.jsonPut(result, "newPreferredSpatialLayer", newPreferredSpatialLayer);
            JsonUtils.jsonPut(result, "newPreferredTemporalLayer", newPreferredTemporalLayer);
        } catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return result;
    }
}
