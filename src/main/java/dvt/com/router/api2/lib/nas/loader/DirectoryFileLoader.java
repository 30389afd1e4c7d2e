/*
 * Lists one directory of the router's SMB share in a background loader and returns its visible
 * entries as FileItems, directories first and then files, each group sorted by name ignoring case.
 * SmbTool builds the share URL and the authenticated SmbFile. Files are typed by extension through
 * the inherited map. An SMB or URL failure is stored for getException instead of being thrown.
 */
package dvt.com.router.api2.lib.nas.loader;

import android.content.Context;
import android.util.Log;

import dvt.com.router.api2.lib.nas.FileItem;
import dvt.com.router.api2.lib.nas.SmbTool;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

@SuppressWarnings("WeakerAccess")
public class DirectoryFileLoader extends FileLoader
    {
        private final String TAG = SDCardFileLoader.class.getSimpleName();
        /**
         * Share path being listed. Child paths are this plus the entry name, so "/music/" and
         * "a.mp3" give "/music/a.mp3", while "/music" would give "/musica.mp3".
         */
        private String path;
        private String routerPass;
        private String routerIP;
        
        public DirectoryFileLoader(Context context, String path, String routerPass, String routerIP)
        {
            super(context);
            this.path = path;
            this.routerPass = routerPass;
            this.routerIP = routerIP;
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
            try
            {
                SmbTool smbTools = SmbTool.build();
                String smbPath = smbTools.getSmbPath(routerIP, this.path);
                Log.d(TAG, "Path " + smbPath);

                SmbFile smbFile = smbTools.createSmbFile(smbTools.getRouterAcc(), routerPass, smbPath);
                List<FileItem> fileItems = new ArrayList<>();
                SmbFile[] smbFiles = smbFile.listFiles();
                for (SmbFile sFile : smbFiles)
                {
                    if (!sFile.isHidden())
                    {
                        FileItem fileItem = new FileItem();
                        // jcifs ends directory names with a slash, so folder "docs" under
                        // "/share/" gets "/share/docs/", which can be passed back as path; the
                        // display name below drops that slash.
                        fileItem.setFilePath(this.path.concat(sFile.getName()));
                        fileItem.setFileName(sFile.getName().replace("/", ""));
                        fileItem.setDirectory(sFile.isDirectory());
                        if (sFile.isDirectory())
                        {
                            dirItems.add(fileItem);
                        }
                        else
                        {
                            String filename = sFile.getName();
                            // Without a dot, lastIndexOf gives -1 and the whole name becomes the
                            // key. "clip.MP4" maps to VIDEO, but "clip.Mp4" matches neither stored
                            // case and becomes FILE.
                            String type = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
                            if (fileTypeHashMap.containsKey(type))
                            {
                                fileItem.setFileType(fileTypeHashMap.get(type));
                            }
                            else
                            {
                                fileItem.setFileType(FileItem.FileType.FILE);
                            }
                            fileItem.setFileLength(sFile.length());
                            fileItems.add(fileItem);
                        }
                    }
                }

                Collections.sort(dirItems, this);
                Collections.sort(fileItems, this);

                for (FileItem item : fileItems)
                {
                    dirItems.add(item);
                }
                
                return dirItems;
                
            }
            catch (MalformedURLException | SmbException e)
            {
                // A failure inside the loop returns the directories gathered so far, unsorted and
                // without files.
                Log.e(TAG, e.toString());
                exception = e;
            }
            return dirItems;
        }
    }
