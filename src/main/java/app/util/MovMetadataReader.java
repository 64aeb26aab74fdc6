package app.util;

/**
 * Name under which callers use ImageSizeReader (the implementation of the MOV metadata reads).
 */
public abstract class MovMetadataReader extends ImageSizeReader {
}
