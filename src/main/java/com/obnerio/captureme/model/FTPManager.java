/*
 * Wraps one Apache Commons Net FTPClient for connecting, creating remote folders, and uploading,
 * downloading and deleting files in binary passive mode. The client is shared state: connect must
 * succeed before any other call, and closeFTP ends the session. createDirectory leaves the
 * server's working directory at the deepest folder it walked into, so later relative paths such as
 * the one-argument uploadFile resolve against it. Transfers stream 1024-byte blocks and then call
 * completePendingCommand to read the server's final reply.
 */
package com.obnerio.captureme.model;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPManager {
    FTPClient ftpClient = null;

    public FTPManager() {
        ftpClient = new FTPClient();
    }

    // 連接ftp
    public synchronized boolean connect(String hostname, String username, String password)
            throws Exception {
        boolean flag = false;
        // Drops any earlier session so repeated calls start from a fresh control connection.
        if (ftpClient.isConnected()) ftpClient.disconnect();
        ftpClient.setDataTimeout(10000); //設定去抓取伺服器檔案及目錄的時間
        ftpClient.setControlEncoding("utf-8");
        ftpClient.connect(hostname);
        ftpClient.enterLocalPassiveMode();
        // Login is tried only after a positive greeting reply; otherwise false is returned while
        // the socket may still be open.
        if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
            if (ftpClient.login(username, password)) {
                Log.i("ftp","ftp連線成功");
                flag = true;
            }

        return flag;
        }
    // 創建遠程目錄
    public boolean createDirectory(String remoteDirectory) throws Exception {
        // Everything after the last slash is treated as a file name and removed, e.g. "/a/b/c.jpg"
        // becomes "/a/b/"; a string with no slash becomes empty, so the loop never runs and false
        // is returned.
        int lastDirIndex = remoteDirectory.lastIndexOf("/") + 1;
        boolean flag = false;
        remoteDirectory = remoteDirectory.substring(0, lastDirIndex);

        //如果遠程目錄不存在，則逐層創建遠程目錄
        int start;
        int end;
        // A leading slash is skipped, but each segment is then entered with a relative change of
        // directory, so paths resolve from the current working directory.
        if (remoteDirectory.startsWith("/")) {
            start = 1;
            end = remoteDirectory.indexOf("/", start);
        } else{
            start = 0;
            end = remoteDirectory.indexOf("/", start);
        }

        // For "/a/b/" the loop visits "a" (start 1, end 2) and then "b" (start 3, end 4), and
        // stops when no further slash follows.
        while(end != -1) {
            String subDirectory = remoteDirectory.substring(start, end);
            if (!ftpClient.changeWorkingDirectory(subDirectory)) {
                ftpClient.makeDirectory(subDirectory);
                ftpClient.changeWorkingDirectory(subDirectory);
                // True means at least one folder was created, not that the whole path exists.
                flag = true;
            }
            start = end + 1;
            end = remoteDirectory.indexOf("/", start);
            if (end == -1) {
                break;
            }
        }
        return flag;
    }

    /**
     * 上傳文件
     *
     * @param localFilePath
     *            本地文件名稱，絕對路徑
     * @throws Exception
     */
    public synchronized boolean uploadFile(String localFilePath) throws Exception {
        return uploadFile(localFilePath, "");
    }
    public synchronized boolean uploadFile(String localFilePath, String remotePath) throws Exception {
        //本地文件名稱,絕對路徑
        File localFile = new File(localFilePath);
        if (!localFile.exists()) {
            /* 本地文件不存在，返回上傳失敗 */
            Log.d("ftp","本地檔案不存在");
            return false;
        }else {
            Log.d("ftp","本地檔案存在，名稱為："+localFile.getName());
            Log.d("ftp", "伺服器檔案存放路徑："+remotePath + localFile.getName());
        }

        /* 上傳數據 */
        String remoteFileName = remotePath + localFile.getName();
        RandomAccessFile raf = null;
        OutputStream out = null;
        long totalsize = localFile.length();
        FTPFile[] files = ftpClient.listFiles(remoteFileName);
        /* 若伺服器端檔案不存在，長度為０ */
        if (files.length == 0) {
            Log.d("ftp","伺服器檔案不存在");
        }else if(ftpClient.deleteFile(remoteFileName)){
            Log.d("ftp", "伺服器檔案存在,刪除檔案,開始重新上傳");
        }
        /* 開始從頭,上傳 */
        raf = new RandomAccessFile(localFile, "r");
        long step = totalsize / 100;
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        /* 設置開始偏移量位置 */
        ftpClient.setRestartOffset(0);
        /* 跳到文件開始位置 */
        raf.seek(0);
        out = ftpClient.storeFileStream(remoteFileName);
        // A null stream means the server refused the store command.
        if (out == null) {
            raf.close();
            return false;
        }
        byte[] bytes = new byte[1024];
        int c;
        while ((c = raf.read(bytes)) != -1) {
            out.write(bytes, 0, c);
        }
        out.flush();
        out.close();
        raf.close();
        // Must follow closing the stream; it reads the transfer's final reply, and the client
        // would not be ready for the next command without it.
        if (ftpClient.completePendingCommand()) {
            Log.d("ftp","檔案上傳成功");
            return true;
        } else {
            Log.d("ftp" ,"檔案上傳失敗");
            return false;
        }

    }

    /**
     * 下載文件
     *
     * @param targetPath
     *            本地檔案路徑
     * @param pathname
     *            伺服器檔案路徑
     */
    public synchronized boolean downloadFile(String targetPath ,String pathname)
            throws Exception {
        FTPFile[] files = ftpClient.listFiles(pathname);
        long remotesize = 0;
        /* 若伺服器端檔案不存在，長度為０ */
        if (files.length == 0) {
            System.out.println("伺服器檔案不存在");
            return false;
        }else {
            // Only the first listing entry's size is used as the remote length.
            remotesize = files[0].getSize();
        }
        /* 位元組流,接受伺服器返回的文件數據 */
        FileOutputStream localfos = null;
        File localFile = new File(targetPath);
        long localreadbytes = 0L;
        /* 本地檔案已完整存在,則刪除後重新下載 */
        if (localFile.exists()) {
            localreadbytes = localFile.length();
            // A local file at least as long as the remote one is deleted and fetched from the
            // start; a shorter one is kept as a partial download.
            if (localreadbytes >= remotesize) {
                System.out.println("檔案已存在了");
                new File(targetPath).delete();
                localreadbytes = 0L;
                System.out.println("本地檔案存在，刪除成功，開始重新下載");
            }
        }
        InputStream in = null;
        long totalsize = remotesize;
        long step = totalsize / 100;
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        // Append mode matches the restart offset, e.g. remote 5000 bytes and local 2000 sends REST
        // 2000 and appends the remaining 3000.
        localfos = new FileOutputStream(localFile, true);
        /* 偏移量,相當於编程指針在文件中的起始位置 */
        ftpClient.setRestartOffset(localreadbytes);
        /* 準備遠程文件流 */
        in = ftpClient.retrieveFileStream(pathname);
        if (in == null) {
            localfos.close();
            return false;
        }
        /* 循環讀取,下載 */
        byte[] bytes = new byte[1024];
        int c;
        while ((c = in.read(bytes)) != -1) {
            localfos.write(bytes, 0, c);
        }
        localfos.flush();
        localfos.close();
        in.close();
        if (ftpClient.completePendingCommand()) {
            System.out.println("檔案下載成功");
            return true;
        } else {
            System.out.println("檔案下載失敗");
            return false;
        }
    }
    /**
     * Returns the server's result for the delete command and logs only on success.
     */
    public synchronized boolean deleteFile(String pathname) throws Exception{
        if(ftpClient.deleteFile(pathname)){
            Log.d("ftp","刪除成功");
            return true;
        }
        return false;
    }

    /**
     * Closes the connection without sending a logout command.
     */
    public void  closeFTP()throws Exception {
        if (ftpClient.isConnected()) {
            ftpClient.disconnect();
        }
    }


}
