/*
 * Base for the SD-card and SMB file loaders. It supplies an extension-to-type lookup, a
 * case-insensitive name comparator used to sort results, and a slot where a subclass records the
 * exception from a failed load.
 */
package dvt.com.router.api2.lib.nas.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import dvt.com.router.api2.lib.nas.FileItem;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class FileLoader extends AsyncTaskLoader<List<FileItem>> implements Comparator<FileItem>
    {
        /**
         * Filled once by the constructor. Each extension is stored only in upper case and lower
         * case, so a lookup succeeds only when the extension is in one of those two forms.
         */
        HashMap<String, FileItem.FileType> fileTypeHashMap = null;
        /**
         * Set by a subclass when loading fails. DirectoryFileLoader only sets it and never clears
         * it, so after one failure getException keeps returning it on later loads.
         */
        Exception exception = null;

        FileLoader(Context context)
        {
            super(context);
            initFileTypeData();
        }

        private void initFileTypeData()
        {
            fileTypeHashMap = new HashMap<>();
            String audioFileType[] = {"ASF", "AAC", "VQF", "FLAC", "APE", "MID", "OGG", "M4A", "EAAC+"};
            String videoFileType[] = {"MOV", "MP4", "AVI", "FLV", "3GP", "WMV", "MKV"};
            String photoFileType[] = {"BMP", "PNG", "GIF", "JPEG", "JPG", "TIFE", "TIF"};

            for (String str : audioFileType)
            {
                fileTypeHashMap.put(str, FileItem.FileType.AUDIO);
                fileTypeHashMap.put(str.toLowerCase(), FileItem.FileType.AUDIO);
            }

            for (String str : videoFileType)
            {
                fileTypeHashMap.put(str, FileItem.FileType.VIDEO);
                fileTypeHashMap.put(str.toLowerCase(), FileItem.FileType.VIDEO);
            }

            for (String str : photoFileType)
            {
                fileTypeHashMap.put(str, FileItem.FileType.PHOTO);
                fileTypeHashMap.put(str.toLowerCase(), FileItem.FileType.PHOTO);
            }
        }
        
        @Override
        public int compare(FileItem preFile, FileItem nextFile)
        {
            return preFile.getFileName().compareToIgnoreCase(nextFile.getFileName());
        }

        public Exception getException()
        {
            return exception;
        }
    }
