package app.util;

/** Another name of the movie (MP4/MOV box) reader {@link ImageSizeReader}. */
public abstract class MovMetadataReader extends ImageSizeReader {
}
