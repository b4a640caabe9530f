/*
 * Native frame decoder behind FrameAnimation: decodes one JPEG frame with libjpeg(-turbo) straight
 * into RGB_565 pixels, the layout that Bitmap.copyPixelsFromBuffer expects.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

struct yumm_error
{
  struct jpeg_error_mgr pub;
  jmp_buf jump;
};

/* libjpeg's default handler calls exit(); a corrupt frame jumps back to the decoder instead. */
static void yumm_error_exit(j_common_ptr cinfo)
{
  struct yumm_error *err = (struct yumm_error *) cinfo->err;
  (*cinfo->err->output_message)(cinfo);
  longjmp(err->jump, 1);
}

/*
 * Decodes data[offset, offset+bufsize) into buffer from startIndex as width x height 16-bit
 * pixels, row by row, never writing past bufferSize. Returns null; the caller reads the buffer.
 */
JNIEXPORT jobject JNICALL Java_com_meldevo_yumm_FrameAnimation_nativeDecodeByteArray(JNIEnv *env,
    jclass clazz, jbyteArray data, jint offset, jint bufsize, jint width, jint height,
    jbyteArray buffer, jint startIndex, jint bufferSize)
{
  struct jpeg_decompress_struct cinfo;
  struct yumm_error jerr;
  jbyte *in;
  jbyte *out;
  unsigned char *volatile row = NULL;

  in = (*env)->GetByteArrayElements(env, data, NULL);
  out = (*env)->GetByteArrayElements(env, buffer, NULL);

  cinfo.err = jpeg_std_error(&jerr.pub);
  jerr.pub.error_exit = yumm_error_exit;
  if (setjmp(jerr.jump))
  {
    jpeg_destroy_decompress(&cinfo);
    free(row);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, buffer, out, 0);
    return NULL;
  }

  jpeg_create_decompress(&cinfo);
  jpeg_mem_src(&cinfo, (unsigned char *) in + offset, (unsigned long) bufsize);
  jpeg_read_header(&cinfo, TRUE);
  cinfo.out_color_space = JCS_RGB565;
  cinfo.dither_mode = JDITHER_NONE;
  jpeg_start_decompress(&cinfo);

  row = malloc((size_t) cinfo.output_width * 2);
  if (row != NULL)
  {
    /* Frames wider than the bitmap are cut at width; each row starts at a multiple of width. */
    int copyWidth = (int) cinfo.output_width < width ? (int) cinfo.output_width : width;
    while (cinfo.output_scanline < cinfo.output_height)
    {
      int y = (int) cinfo.output_scanline;
      long start = startIndex + (long) y * width * 2;
      JSAMPROW rows[1] = { row };
      jpeg_read_scanlines(&cinfo, rows, 1);
      if (y >= height || start + (long) copyWidth * 2 > bufferSize)
        break;
      memcpy(out + start, row, (size_t) copyWidth * 2);
    }
  }
  jpeg_destroy_decompress(&cinfo);
  free(row);

  (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
  (*env)->ReleaseByteArrayElements(env, buffer, out, 0);
  return NULL;
}
