/*
 * Copies the file at the loader's sourcePath to its targetPath on a background thread and reports
 * the outcome to the loader's handler as one code: 1 empty path, 2 missing, 3 not a regular file,
 * 4 unreadable, 5 copied, 6 any exception while creating or copying. Each run sends exactly one
 * message.
 */
package cn.eltalix.datarecovery.recovery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 复制线程
 */
class CopyThread extends Thread{

    private final DatabaseLoader loader;

    /**
     * 构造函数
     */
    CopyThread(DatabaseLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        super.run();
        //源路径为空
        if (loader.sourcePath == null || "".equals(loader.sourcePath)) {
            loader.handler.sendEmptyMessage(1);
        } else {
            //源文件对象
            File source_file = new File(loader.sourcePath);
            if (!source_file.exists()) {
                loader.handler.sendEmptyMessage(2);
            } else if (!source_file.isFile()) {
                loader.handler.sendEmptyMessage(3);
            } else if (!source_file.canRead()) {
                loader.handler.sendEmptyMessage(4);
            } else {
                //目标文件
                File target_file = new File(loader.targetPath);
                try {
                    //目标文件不存在则新建文件
                    if (!target_file.exists()) {
                        // Parent directories are not created; if the target directory is missing,
                        // createNewFile throws and code 6 is sent.
                        target_file.createNewFile();
                    }
                    //输入输出流, 拷贝完或读写出错时都会关闭
                    try (FileInputStream fis = new FileInputStream(source_file);
                         FileOutputStream fos = new FileOutputStream(target_file)) {
                        byte[] b = new byte[1024];
                        int count = 0;
                        // read returns the number of bytes it filled, so the final partial buffer
                        // is written with exactly count bytes.
                        while ((count = fis.read(b)) != -1) {
                            fos.write(b, 0, count);
                        }
                    }
                    // Sent only after both streams have closed without an exception.
                    loader.handler.sendEmptyMessage(5);
                } catch (Exception e) {
                    loader.handler.sendEmptyMessage(6);
                }
            }
        }
    }
}
