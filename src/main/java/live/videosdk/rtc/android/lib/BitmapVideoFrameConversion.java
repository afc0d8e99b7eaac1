/*
 * Turns one I420 video frame into a Base64 JPEG string. The frame is repacked into NV21,
 * compressed to JPEG, decoded to a Bitmap, then scaled and rotated to the requested capture size
 * and compressed again. Rotation comes from the camera facing and the screen orientation read from
 * the Context.
 */
package live.videosdk.rtc.android.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

public class BitmapVideoFrameConversion {
    
    // Create NV21 byte array from I420Buffer
     private static byte[] createNV21Data(VideoFrame.I420Buffer i420Buffer) {
         final int width = i420Buffer.getWidth();
         final int height = i420Buffer.getHeight();
         
         // The chroma rows are laid out with the full frame width as their stride, because each
         // row holds chromaWidth V/U pairs, two bytes each.
         int chromaStride = width;
         int chromaWidth = (width + 1) / 2;
         int chromaHeight = (height + 1) / 2;
         
         // NV21: Y plane + VU interleaved
         int ySize = width * height;
         // For a 640x480 frame this gives 640 * 240 = 153600 chroma bytes after 307200 luma bytes,
         // 460800 in all.
         int uvSize = chromaStride * chromaHeight;
         ByteBuffer nv21Buffer = ByteBuffer.allocateDirect(ySize + uvSize);
         byte[] nv21Data = nv21Buffer.array();
         
         // Copy Y plane
         for (int y = 0; y < height; ++y) {
             for (int x = 0; x < width; ++x) {
                 // Reads through the source stride, which can be wider than the width, and writes
                 // tightly packed rows.
                 byte yValue = i420Buffer.getDataY().get(i420Buffer.getStrideY() * y + x);
                 nv21Data[y * width + x] = yValue;
             }
         }
         
         // Copy VU plane (interleaved)
         for (int y = 0; y < chromaHeight; ++y) {
             for (int x = 0; x < chromaWidth; ++x) {
                 // U and V share a stride-indexed position at half resolution; odd sizes round up
                 // through the (n + 1) / 2 above.
                 byte uValue = i420Buffer.getDataU().get(i420Buffer.getStrideU() * y + x);
                 byte vValue = i420Buffer.getDataV().get(i420Buffer.getStrideV() * y + x);
                 
                 // NV21: V first, then U
                 nv21Data[ySize + chromaStride * y + x * 2 + 0] = vValue;
                 nv21Data[ySize + chromaStride * y + x * 2 + 1] = uValue;
             }
         }
         
         return nv21Data;
     }
          
      /**
       * Keeps only the low byte of each int, and rewinds so that reads start at position 0.
       */
      private static ByteBuffer toByteBuffer(final int[] data) {
          byte[] rdata = toByteArray(data);
          final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(rdata.length);
          byteBuffer.put(rdata);
          ((Buffer) byteBuffer).rewind();
          return byteBuffer;
      }
          
      private static byte[] toByteArray(final int[] data) {
        final byte[] res = new byte[data.length];
        for (int i = 0; i < data.length; ++i) {
            final int val = data[i];
            res[i] = (byte) (val);
        }
        return res;
      }
    
    // Convert an I420 frame to a base64-encoded JPEG string
    String i420toBitmapConversion(VideoFrame.I420Buffer i420Buffer, String cameraFacing, int captureHeight, int captureWidth, Context mContext){

            int width =i420Buffer.getWidth();
            int height = i420Buffer.getHeight();

            byte[] nv21Data = createNV21Data(i420Buffer);
            // Quality 100 below keeps this intermediate JPEG as close to the frame as the encoder
            // allows, since it is decoded again straight after.
            YuvImage yuvImage = new YuvImage(nv21Data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
            byte[] imageBytes = out.toByteArray();

            Bitmap bitMap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            int orientation = mContext.getResources().getConfiguration().orientation;
            // Any facing other than "back" is treated as front, which gets 270 degrees.
            int rotation = cameraFacing.equals("back") ? 90 : 270;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                // In landscape the frame is already upright, so no rotation is applied, and the
                // requested width and height are swapped to match.
                rotation = 0;
                int temp = captureHeight;
                captureHeight = captureWidth;
                captureWidth = temp;
            }
            if(captureWidth == 0 && captureHeight == 0){
                // With no size requested, the output takes the frame's own size with sides
                // swapped; a 640x480 frame gives captureWidth 480 and captureHeight 640.
                captureWidth = height;
                captureHeight = width;
            } else {
                float scaleFactor;
                if(captureWidth == 0){
                    // A missing width is derived from the requested height; with a 640x480 bitmap
                    // and captureHeight 320, the scale is 0.5 and captureWidth becomes 240.
                    scaleFactor = (float) captureHeight / bitMap.getWidth();
                    captureWidth = (int) (bitMap.getHeight() * scaleFactor);
                } else if(captureWidth > height){
                    // A requested width is capped at the frame height, and a requested height
                    // below is capped at the frame width, because the sides are swapped after
                    // rotation.
                    captureWidth = height;
                }
                if(captureHeight == 0){
                    scaleFactor = (float) captureWidth / bitMap.getHeight();
                    captureHeight = (int) (bitMap.getWidth() * scaleFactor);
                } else if(captureHeight > width){
                    captureHeight = width;
                }
            }
            try {
                // If resizing fails, the error is ignored and the unscaled decoded bitmap is
                // encoded instead.
                bitMap = resizeBitmap(bitMap, captureWidth, captureHeight, rotation, orientation);
            } catch (Exception ignore) {}

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitMap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream); // Compress the bitmap into a byte array output stream
            byte[] byteArray = outputStream.toByteArray();

            // Android's DEFAULT Base64 flag inserts line breaks into long output.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    private static Bitmap resizeBitmap(Bitmap input, final int destWidth, final int destHeight,int rotation,int orientation) throws OutOfMemoryError {
        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();
        int resultWidth = destWidth;
        int resultHeight = destHeight;
        // When the image will be rotated a quarter turn, or is in landscape, the target sides are
        // swapped before scaling, so that the size after rotation matches the request.
        if(rotation == 90 || rotation == 270 || orientation== Configuration.ORIENTATION_LANDSCAPE){
            resultWidth = destHeight;
            resultHeight = destWidth;
        }
        float scaleWidth = (float) (resultWidth) / srcWidth;
        float scaleHeight = (float) (resultHeight) / srcHeight;

        Matrix m = new Matrix();
        m.postScale(scaleWidth, scaleHeight);
        m.postRotate(rotation);
        // Scale runs first, then rotate; with a 640x480 source, a 480x640 target and rotation 90,
        // the scales are 1 and 1 and the result is 480x640. Filtering is on for smoother scaling.
        return Bitmap.createBitmap(input, 0, 0, srcWidth, srcHeight, m, true);
    }
}
