/*
 * Loads local files for display in a background loader, in a way chosen by fileType. For FILE it
 * lists the directory at path on the device file system, skipping hidden entries. For PHOTO, VIDEO
 * or AUDIO it ignores path and asks MediaStore for every external media row of that kind. Results
 * are FileItems sorted by name ignoring case, using the comparator and extension map inherited
 * from FileLoader.
 */
package dvt.com.router.api2.lib.nas.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.FileItem.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SDCardFileLoader extends FileLoader
    {
        private final String TAG = SDCardFileLoader.class.getSimpleName();
        private Context mContext = null;
        private String path;
        /**
         * Defaults to FILE, so the two-argument constructor gives a plain directory listing.
         */
        private FileType fileType = FileType.FILE;
        
        public SDCardFileLoader(Context context, String path)
        {
            super(context);
            mContext = context;
            this.path = path;
        }
        
        public SDCardFileLoader(Context context, String path, FileType fileType)
        {
            this(context, path);
            this.fileType = fileType;
        }
        
        @Override
        protected void onStartLoading()
        {
            forceLoad();
        }
        
        @Override
        public List<FileItem> loadInBackground()
        {
            List<FileItem> dirItems = new ArrayList<>();
            List<FileItem> fileItems = new ArrayList<>();
            // The media cases fill only dirItems, so fileItems stays empty and the merge below
            // adds nothing. Media rows are sorted by display name, though none is marked as a
            // directory.
            switch (fileType)
            {
                case PHOTO:
                    sdCardPhotoFile(dirItems);
                    break;
                case VIDEO:
                    sdCardVideoFile(dirItems);
                    break;
                case AUDIO:
                    sdCardAudioFile(dirItems);
                    break;
                case FILE:
                default:
                    sdCardInfo(dirItems, fileItems);
                    break;
            }

            // The two groups are sorted separately and the files are then appended, so every
            // folder comes before every file.
            Collections.sort(dirItems, this);
            Collections.sort(fileItems, this);

            for (FileItem item : fileItems)
            {
                dirItems.add(item);
            }
            
            return dirItems;
        }
        
        @SuppressLint("Recycle")
        private void sdCardPhotoFile(List<FileItem> dirItems)
        {
            // Columns are read by index, so this order matters: 1 is the display name, 2 the file
            // path and 3 the size in bytes. _ID and DATE_MODIFIED are fetched but not read.
            String[] photoParams = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED};
            // No selection or sort order is passed, so every image on the external volume is
            // returned, wherever it lies.
            Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoParams, null,
                null, null);
            
            // A null cursor leaves the list empty.
            while (cursor != null && cursor.moveToNext())
            {
                FileItem fileItem = new FileItem();
                fileItem.setFileName(cursor.getString(1));
                fileItem.setFilePath(cursor.getString(2));
                fileItem.setFileLength(cursor.getLong(3));
                fileItem.setFileType(FileType.PHOTO);
                dirItems.add(fileItem);
            }
        }

        @SuppressLint("Recycle")
        private void sdCardVideoFile(List<FileItem> dirItems)
        {
            // Same column layout as the photo query, read by index 1 to 3 below.
            String[] videoParams = {MediaStore.Images.Media._ID, MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DATE_MODIFIED};
            Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoParams, null,
                null, null);

            while (cursor != null && cursor.moveToNext())
            {
                FileItem fileItem = new FileItem();
                fileItem.setFileName(cursor.getString(1));
                fileItem.setFilePath(cursor.getString(2));
                fileItem.setFileLength(cursor.getLong(3));
                fileItem.setFileType(FileType.VIDEO);
                dirItems.add(fileItem);
            }
        }

        @SuppressLint("Recycle")
        private void sdCardAudioFile(List<FileItem> dirItems)
        {
            // Same layout again. Every row is tagged AUDIO, whatever its file extension.
            String[] audioParams = {MediaStore.Images.Media._ID, MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DATE_MODIFIED};
            Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioParams, null,
                null, null);

            while (cursor != null && cursor.moveToNext())
            {
                FileItem fileItem = new FileItem();
                fileItem.setFileName(cursor.getString(1));
                fileItem.setFilePath(cursor.getString(2));
                fileItem.setFileLength(cursor.getLong(3));
                fileItem.setFileType(FileType.AUDIO);
                dirItems.add(fileItem);
            }
        }

        private void sdCardInfo(List<FileItem> dirItems, List<FileItem> fileItems)
        {
            // path must name a directory. For a regular file, listFiles also returns null, and the
            // result is empty.
            File currentFile = new File(path);
            File fileList[] = currentFile.listFiles();
            // Missing or unreadable directory
            if (fileList == null)
            {
                return;
            }
            for (File tmpFile : fileList)
            {
                if (!tmpFile.isHidden())
                {
                    FileItem fileItem = new FileItem();
                    fileItem.setFileName(tmpFile.getName());
                    // getPath joins path and name, so "/sdcard" and "a.jpg" give "/sdcard/a.jpg".
                    // Unlike the SMB loader, path here needs no trailing slash.
                    fileItem.setFilePath(tmpFile.getPath());
                    fileItem.setDirectory(tmpFile.isDirectory());
                    if (tmpFile.isDirectory())
                    {
                        dirItems.add(fileItem);
                    }
                    else
                    {
                        String filename = tmpFile.getName();
                        // Same extension rule as the SMB loader: "song.flac" gives "flac" and
                        // AUDIO. A name without a dot is used whole and falls to FILE unless it
                        // equals a listed extension.
                        String type = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
                        if (fileTypeHashMap.containsKey(type))
                        {
                            fileItem.setFileType(fileTypeHashMap.get(type));
                        }
                        else
                        {
                            fileItem.setFileType(FileType.FILE);
                        }
                        fileItem.setFileLength(tmpFile.length());
                        fileItems.add(fileItem);
                    }

                }
            }
        }
    }
