/*
 * Reads QR text from a camera frame's luminance bytes, trying cheaper passes first. It tries a
 * hybrid binarizer, then a global histogram binarizer, on the full frame. For frames at least 160
 * pixels on each side, it then tries four half-size subsamples. It throws NotFoundException when
 * every pass fails.
 */
package com.valnetor.questdrop;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;
import java.util.Map;

final class QrDecoder {
  /**
   * Limits decoding to QR codes and asks the reader for a slower, more thorough search.
   */
  private static final Map<DecodeHintType, Object> HINTS = Map.of(
    DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE),
    DecodeHintType.TRY_HARDER, true);

  /** Throws NotFoundException when this exact camera frame contains no QR. */
  static String decode(byte[] luma, int width, int height) throws NotFoundException {
    // Expects at least width × height bytes in rows without padding; false means the image is not
    // mirrored.
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
    try {
      return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
    } catch (NotFoundException first) {
      try {
        return new MultiFormatReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), HINTS).getText();
      } catch (NotFoundException ignored) {
      }
    }

    // Retry on half-resolution copies of large frames.
    if (width < 160 || height < 160) throw NotFoundException.getNotFoundInstance();
    // Odd sizes drop the last column or row; for example, 641 × 481 becomes 320 × 240.
    int halfWidth = width / 2;
    int halfHeight = height / 2;
    byte[] reduced = new byte[halfWidth * halfHeight];
    // Each pass takes one pixel of every 2x2 block, at one of the four offsets.
    for (int offset : new int[] { 3, 0, 1, 2 }) {
      int startX = offset & 1;
      int startY = offset >> 1;
      for (int y = 0; y < halfHeight; y++)
        for (int x = 0; x < halfWidth; x++)
          reduced[y * halfWidth + x] = luma[(y * 2 + startY) * width + x * 2 + startX];
      source = new PlanarYUVLuminanceSource(reduced, halfWidth, halfHeight, 0, 0, halfWidth, halfHeight, false);
      try {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
      } catch (NotFoundException ignored) {
      }
    }
    throw NotFoundException.getNotFoundInstance();
  }
}
