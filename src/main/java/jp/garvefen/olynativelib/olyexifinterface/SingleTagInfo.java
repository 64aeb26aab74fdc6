package jp.garvefen.olynativelib.olyexifinterface;

/** The value of one Exif tag read by OlyExifInterfaceWrapper, as text. */
public class SingleTagInfo {

    private String fieldValue;

    public SingleTagInfo() {
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
