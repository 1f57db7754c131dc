package com.raldaro.common.log;

import com.raldaro.common.io.NativeFile;
import com.raldaro.common.util.CommonFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.zip.GZIPOutputStream;

final class FileUtil {
   private static final NumberFormat INDEX_FORMAT = new DecimalFormat("000");
   private static final int FILE_INPUT_BUFFER_SIZE = 65536;
   public static final String COMPRESSED_SUFFIX = ".gz";

   public static File makeFilename(File directory, String base, String suffix, int index, boolean compressed) throws IOException {
      if(base.indexOf("\u0000") != -1) {
         throw new IOException("File name prefix contains an embedded nul");
      } else if(suffix.indexOf("\u0000") != -1) {
         throw new IOException("File name suffix contains an embedded nul");
      } else {
         File theFile = new File(directory, (new StringBuffer()).append(base).append('_').append(INDEX_FORMAT.format((long)index)).append(suffix).append(compressed?".gz":"").toString());
         theFile.getCanonicalPath();
         return theFile;
      }
   }

   public static void compress(File aFile) throws IOException {
      File newFile = new File((new StringBuffer()).append(aFile.getPath()).append(".gz").toString());
      InputStream in = null;
      GZIPOutputStream out = null;

      try {
         in = new FileInputStream(aFile);
         out = new GZIPOutputStream(new FileOutputStream(newFile));
         byte[] buf = new byte[FILE_INPUT_BUFFER_SIZE];

         int bytesRead;
         do {
            bytesRead = in.read(buf);
            if(bytesRead > 0) {
               out.write(buf, 0, bytesRead);
            }
         } while(bytesRead >= 0);
      } finally {
         CommonFileUtil.close(in);
         CommonFileUtil.close(out);
      }

      CommonFileUtil.deleteWithWarning(aFile);
      if(NativeFile.isEnabled()) {
         NativeFile nf = new NativeFile(newFile);
         nf.setPermissions(420);
      }

   }
}
