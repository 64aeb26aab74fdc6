/*
 * Looks up folders in a DocumentFile tree and creates any that are missing. findByPath walks
 * slash-separated segments through findChild, so every segment ends up as an existing or new
 * directory.
 */
package app.util;

import androidx.documentfile.provider.DocumentFile;

public abstract class NodeLookup {

    public static DocumentFile findChild(DocumentFile source, String folderName){
        DocumentFile child = null;
        DocumentFile[] array = source.listFiles();
        for( DocumentFile fs : array ){
            if( fs.isDirectory() && folderName.equals(fs.getName()) ){
                child = fs;
                break;
            }
        }
        // No directory with that exact name was found, so one is created; a file with the same
        // name does not count.
        if( child == null ){
            child = source.createDirectory(folderName);
        }
        return child;
    }

    public static DocumentFile findByPath(DocumentFile source, String path){
        DocumentFile node = null;
        DocumentFile current = source;
        String[] array = path.split("/");
        // Empty segments are skipped, so "a//b/" visits a and then b. A path of only slashes
        // returns null.
        for( String segment : array ){
            if( segment == null || segment.isEmpty() ){
                continue;
            }
            node = findChild(current, segment);
            if( node != null ){
                current = node;
            }
        }
        return node;
    }

}
