package app.util;

public abstract class NodeLookup {

    /**
     * Returns the first folder child whose name matches exactly. Otherwise createChild is called,
     * so a lookup can add a node.
     */
    public static MediaItem.FileSource findChild(MediaItem.FileSource source, String folderName){
        MediaItem.FileSource child = null;
        MediaItem.FileSource[] array = source.getChildren();
        for( MediaItem.FileSource fs : array ){
            if( fs.isFolder() && folderName.equals(fs.getName()) ){
                child = fs;
                break;
            }
        }
        if( child == null ){
            child = source.createChild(folderName);
        }
        return child;
    }

    /**
     * Empty segments are skipped, so "/a//b/" walks a then b. A path with no segments returns
     * null. A null child leaves the walk at the current node.
     */
    public static MediaItem.FileSource findByPath(MediaItem.FileSource source, String path){
        MediaItem.FileSource node = null;
        MediaItem.FileSource current = source;
        String[] array = path.split("/");
        for( String str : array ){
            if( str == null || str.isEmpty() ){
                continue;
            }
            node = findChild(current, str);
            if( node != null ){
                current = node;
            }
        }
        return node;
    }

}
