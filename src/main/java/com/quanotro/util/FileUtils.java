package com.quanotro.util;

import com.quanotro.listener.FileListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.List;

import okhttp3.ResponseBody;

public class FileUtils {
    private static final int BUFFER_SIZE = 8192;

    public interface Md5Callback {
        void onMd5(String md5);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * The lower-case hex MD5 of a file, or null when it cannot be read.
     */
    public static String md5sum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buff = new byte[BUFFER_SIZE];
            int nread;
            while ((nread = in.read(buff)) != -1) {
                digest.update(buff, 0, nread);
            }
            return toHexString(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hashes the file on an io thread and hands the result to the callback on the main thread.
     */
    public static void md5sum(String path, Md5Callback callback) {
        Schedulers.io().scheduleDirect(() -> {
            String md5 = md5sum(path);
            AndroidSchedulers.mainThread().scheduleDirect(() -> callback.onMd5(md5));
        });
    }

    /**
     * Checks the file slice by slice against md5s and returns the index of the first slice to
     * download again. A slice cut short by the end of the file, other than the last one, is not
     * checked: its bytes are left in digest, so the download resumes at the end of the file and
     * finishes that slice. Otherwise digest is left empty. Returns md5s.size() when every slice
     * matches.
     */
    public static int checkSliceMD5(MessageDigest digest, File file, int sectionLength, List<String> md5s) {
        digest.reset();
        int position = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buff = new byte[sectionLength];
            while (position < md5s.size()) {
                int nread = in.readNBytes(buff, 0, sectionLength);
                if (nread == 0) {
                    return position;
                }
                digest.update(buff, 0, nread);
                if (nread < sectionLength && position < md5s.size() - 1) {
                    return position;
                }
                if (!toHexString(digest.digest()).equalsIgnoreCase(md5s.get(position))) {
                    return position;
                }
                position++;
            }
            return position;
        } catch (IOException e) {
            digest.reset();
            return 0;
        }
    }

    /**
     * Writes the body into file from byte start, in reads no longer than listener.getByte() when
     * that is positive (one slice), and reports the speed in bytes per second about once a
     * second. Returns "complete", or "md5error" as soon as fileWhile or fileEnd report a bad
     * slice.
     */
    public static String writeToFile(ResponseBody body, File file, long start, FileListener listener) throws IOException {
        long slice = listener.getByte();
        byte[] buff = new byte[slice > 0 && slice < BUFFER_SIZE ? (int) slice : BUFFER_SIZE];
        try (InputStream in = body.byteStream(); RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(start);
            long since = System.currentTimeMillis();
            long bytes = 0;
            int nread;
            while ((nread = in.read(buff)) != -1) {
                raf.write(buff, 0, nread);
                if (listener.fileWhile(buff, nread)) {
                    return "md5error";
                }
                bytes += nread;
                long now = System.currentTimeMillis();
                if (now - since >= 1000) {
                    listener.speed(bytes * 1000 / (now - since));
                    since = now;
                    bytes = 0;
                }
            }
            return listener.fileEnd() ? "md5error" : "complete";
        }
    }

    public static boolean deleteFile(File file) {
        return file.exists() && file.delete();
    }
}
