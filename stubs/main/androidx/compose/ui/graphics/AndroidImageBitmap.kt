// Stands in for Android Compose's android.graphics.Bitmap.asImageBitmap() (absent from Compose desktop): the pixels copied into a Skia image.
package androidx.compose.ui.graphics

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    // Android's 0xAARRGGBB ints, written little-endian, are Skia's BGRA bytes.
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    return Image.makeRaster(info, bytes.array(), width * 4).toComposeImageBitmap()
}
