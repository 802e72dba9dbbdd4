/*
 * Copies one fixed-size segment of a file into a new temp file, for uploading the file in parts.
 * run skips to the segment's start, copies up to part_length bytes, and reports progress and then
 * the result through CutFileListener; each callback runs on the thread executing this Runnable.
 * The caller receives the temp file's path in CutPartResult.
 */
package com.gardadex.retrofit.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class CutFileAndGetPartThread implements Runnable {
    private static final String TAG = CutFileAndGetPartThread.class.getSimpleName();

    /**
     * part_number counts from 1; part_size sets the offset of each part and part_length the most
     * bytes copied.
     */
    private int part_size,part_number,part_length;
    private File mOriginalFile;
    private CutFileListener mListener;

    private Context mContext;

    public CutFileAndGetPartThread(Context context,int number,int size,int length , String originalFilePath, CutFileListener listener ) {
        //切割的第几段：
        this.part_number = number;
        //每段的大小，用于计算跳过的字节数：
        this.part_size = size;
        //每一次切割的长度：
        this.part_length = length;
        mOriginalFile = new File(originalFilePath);
        mListener = listener;
        mContext = context;
        Log.e("-------size>","" + number);
    }


    @Override
    public void run() {
        cutFile();
    }

    private void cutFile() {
        // A missing path or a directory fails through onFail before any stream is opened.
        if (mOriginalFile == null || !mOriginalFile.exists()) {//whether original file is exist
            mListener.onFail(new Exception("文件不存在"));

        } else if (!mOriginalFile.isFile()) {//is file
            mListener.onFail(new Exception("不是一个文件"));

        } else {
            File tempPartFile = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            // The buffer holds a whole part, so a large part_length costs that much memory.
            byte[] tempBuffer = new byte[part_length];
            try {
                //创建流对象 以及存放流数据的缓存区：
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                tempPartFile = getUploadCutPartTempFile(mContext);
                fis = new FileInputStream(mOriginalFile);
                fos = new FileOutputStream(tempPartFile);
                //单纯的没有标记的分段：
                int skipLength = (part_number - 1) * part_size;
                //重置文件读取位置
                long skip = fis.skip(skipLength);
                // The offset is (part_number - 1) * part_size, e.g. part 3 with size 1000 skips
                // 2000 bytes. A short skip, as when the file is shorter than the offset, is only
                // logged; reading then hits end of file at once and an empty part still succeeds.
                if(skip!=skipLength){
                    Log.e("CutFileAndGetPartThread", "run: 请求跳过字节数：" + skipLength + "实际跳过字节数：" + skip );
                }

                //分段读取数据：
                int lengthTemp = 0;
                int lengthReaded = 0;
                // Each read asks only for the bytes still missing, so the copy stops at exactly
                // part_length bytes, or earlier at end of file for a shorter last part.
                while ((lengthTemp = fis.read(tempBuffer, 0, part_length - lengthReaded)) != -1) {
                    fos.write(tempBuffer, 0, lengthTemp);
                    // lengthReaded feeds the progress below, computed in long so lengthReaded *
                    // 100 cannot overflow int; e.g. 300 of 1000 bytes gives 30, and a short last
                    // part never reaches 100.
                    lengthReaded += lengthTemp;
                    messageDigest.update(tempBuffer);

                    //回调当前进度
                    int progress = (int) (lengthReaded * 100L / part_length);
                    mListener.onProgress(progress);

                    if (lengthReaded == part_length) {
                        break;
                    }
                }

                fos.flush();


                /**
                 * 通知回调方分段文件切割好
                 */
                CutPartResult cutPartResult = new CutPartResult();
                cutPartResult.setPartFilePath(tempPartFile.getPath());
                // The result reports the requested part_length, not the bytes actually copied, and
                // leaves tempPartFile unset; only the path identifies the file.
                cutPartResult.setPart_length(part_length);
                cutPartResult.setPart_number(part_number);
                cutPartResult.setPart_size(part_size);
                //回调切割结果：
                mListener.onSuccess(cutPartResult);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mListener.onFail(e);
            } catch (IOException e) {
                e.printStackTrace();
                mListener.onFail(e);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                mListener.onFail(e);
            }finally {
                // Both streams are closed whether the copy succeeded or failed; close errors are
                // only printed.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    }

    /**
     * 获得要分段上传在文件临时路径
     */
    private File getUploadCutPartTempFile(Context context) throws IOException {
        // The name is the current time in milliseconds plus a random 0–999 suffix, placed in
        // FileTool's temp directory.
        String name = Long.toString(System.currentTimeMillis()) + new Random().nextInt(1000) + ".text";
        File cutPartTempFileDir = FileTool.getAppTempFileDefaultDir(context);
        File cutPartTempFile = new File(cutPartTempFileDir, name);
        if (!cutPartTempFile.exists()) {
            boolean newFile = cutPartTempFile.createNewFile();
            // A failed create is only logged; the FileOutputStream opened afterwards still tries
            // to create the file.
            if (!newFile) {
                Log.e(TAG, "getUploadCutPartTempFile: 创建文件失败 path:" + cutPartTempFile.getPath());
            }
        }

        return cutPartTempFile;
    }

    /**
     * Data passed to onSuccess describing the part written.
     */
    public static class CutPartResult {
        private String partFilePath;
        private File tempPartFile;
        private int part_number;
        private int part_length;
        private int part_size;

        /**
         * Omits part_size and separates fields with the literal text "r/" and "/r".
         */
        @Override
        public String toString() {
            String partInfo = "partFilePath = " + partFilePath +
                    "r/" +
                    "tempPartFile = " + tempPartFile +
                    "/r" +
                    "part_number = " + part_number +
                    "/r" +
                    "part_length = " + part_length;
            return partInfo;
        }


        public String getPartFilePath() {
            return partFilePath;
        }

        public int getPart_size() {
            return part_size;
        }

        public void setPart_size(int part_size) {
            this.part_size = part_size;
        }

        public File getTempPartFile() {
            return tempPartFile;
        }

        public void setTempPartFile(File tempPartFile) {
            this.tempPartFile = tempPartFile;
        }

        public int getPart_number() {
            return part_number;
        }

        public void setPart_number(int part_number) {
            this.part_number = part_number;
        }

        public int getPart_length() {
            return part_length;
        }

        public void setPart_length(int part_length) {
            this.part_length = part_length;
        }

        public void setPartFilePath(String partFilePath) {
            this.partFilePath = partFilePath;
        }
    }

    /**
     * Callbacks for one cut; onProgress may fire many times before onSuccess or onFail.
     */
    public interface CutFileListener {
        /**
         * 切割成功
         */
        void onSuccess(CutPartResult cutFileAndGetPartResult);

        /**
         * 切割失败
         */
        void onFail(Exception exception);

        /**
         * 切割进度回调，在切割线程里会被多次回调
         */
        void onProgress(int progress);

    }
}
