package dvt.com.router.api2.lib.nas;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbTool {
    private final String TAG = SmbTool.class.getSimpleName();
    /**
     * Fixed account name, exposed only through getRouterAcc.
     */
    private final String routerAcc = "admin";

    public SmbTool() {

    }

    public static SmbTool build() {
        return new SmbTool();
    }

    private NtlmPasswordAuthentication createAuth(String user, String psd) {
        // A null domain means only the user name and password are sent.
        return new NtlmPasswordAuthentication(null, user, psd);
    }

    public SmbFile createSmbFile(String user, String psd, String path) throws MalformedURLException, SmbException {
        NtlmPasswordAuthentication auth = createAuth(user, psd);

        // Logs every URL at error level on each file creation, including recursive copies.
        Log.e(TAG, "Path " + path);

        return new SmbFile(path, auth);
    }

    public void createDir(String user, String psd, String path) throws MalformedURLException, SmbException {
        createSmbFile(user, psd, path).mkdir();
    }

    public void renameFile(String user, String psd, String path, String oldName, String newName) throws MalformedURLException, SmbException {
        SmbFile sFileOld = createSmbFile(user, psd, path.concat(oldName));
        SmbFile sFileNew = createSmbFile(user, psd, path.concat(newName));

        sFileOld.renameTo(sFileNew);
    }

    public void deleteFile(String user, String psd, String path, List<FileItem> fileItems) throws MalformedURLException, SmbException {
        for(FileItem item : fileItems) {
            String pathTo = path.concat(item.getFileName());

            // jCIFS treats a URL as a directory only when it ends with "/".
            if (item.isDirectory()) pathTo = pathTo.concat("/");

            createSmbFile(user, psd, pathTo).delete();
        }
    }

    public void copyOrCutFile(String user, String psd, String path, List<FileItem> fileItems, String purposePath, boolean isCut) throws MalformedURLException, SmbException, UnknownHostException, IOException {
        // Pasted into the folder it came from: each file would be copied onto itself (and, for a cut, deleted)
        if (path.equals(purposePath)) return;
        for (FileItem item : fileItems) {
            String pathTo = path.concat(item.getFileName());
            String purposePathTo = purposePath.concat(item.getFileName());

            if (item.isDirectory()) {
                pathTo = pathTo.concat("/");
                purposePathTo = purposePathTo.concat("/");
            }

            SmbFile sFilePathTo = createSmbFile(user, psd, pathTo);
            SmbFile sFilePurpose = createSmbFile(user, psd, purposePathTo);

            recurrenceCopyFolder(sFilePathTo, sFilePurpose, user, psd, purposePath);
        }

        // Sources are deleted only after every item was copied, so an exception during copying
        // leaves all originals in place.
        if (isCut) deleteFile(user, psd, path, fileItems);
    }

    private void recurrenceCopyFolder(SmbFile srcFile, SmbFile purFile, String user, String psd, String purposePath) throws IOException {
        if (srcFile.isDirectory()) {
            // An existing target directory is merged into, not replaced.
            if (!purFile.exists()) {
                purFile.mkdir();

                Log.i(TAG, "Directory copied from " + srcFile + "  to " + purFile);
            }

            SmbFile[] smbFiles = srcFile.listFiles();
            for (SmbFile srcSmbFile : smbFiles) {
                String folderName = srcSmbFile.getName();

                if (srcSmbFile.isDirectory())
                    folderName = folderName.concat("/");

                // purFile's path already ends with "/" for directories, so appending the child
                // name yields the child's URL.
                String sPath = purFile.getPath().concat(folderName);

                SmbFile purposeSmbFile = createSmbFile(user, psd, sPath);

                recurrenceCopyFolder(srcSmbFile, purposeSmbFile, user, psd, sPath);
            }
        } else {
            // A file's destination is written from the start, overwriting any existing file of
            // that name.
            copyFile(new SmbFileInputStream(srcFile), new SmbFileOutputStream(purFile));

            Log.d(TAG, "File copied from " + srcFile + " to " + purFile);
        }
    }

    public void downloadFile(String user, String psd, String path, String localPath) throws IOException {
        copyFile(new SmbFileInputStream(createSmbFile(user, psd, path)), new FileOutputStream(localPath));
    }

    public void uploadFile(String user, String psd, String localPath, String path) throws IOException {
        copyFile(new FileInputStream(localPath), new SmbFileOutputStream(createSmbFile(user, psd, path)));
    }

    private void copyFile(InputStream fileInputStream, OutputStream fileOutputStream) throws IOException {
        // A 1 MiB buffer is allocated on each call, that is, once per copied file.
        byte[] buffer = new byte[1024 * 1024];
        int length;

        try {
            // read returns -1 at end of stream; the loop stops on that and also on a zero-length
            // read.
            while ((length = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
        } finally {
            // Closed in finally so that streams are released even when a read or write throws.
            fileInputStream.close();
            fileOutputStream.close();
        }
    }

    public String getRouterAcc() {
        return routerAcc;
    }

    public String getSmbPath(String ip, String path) {
        return "smb://" + ip + "/" + path;
    }
}
