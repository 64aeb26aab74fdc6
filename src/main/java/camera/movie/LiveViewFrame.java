/*
 * Holds one received live-view picture: a byte buffer filled in pieces by writeBytes after
 * allocateBuffer, plus header values such as size, crop, exposure and colour settings, a timestamp
 * and a frame time. MovieControl reads only getFrameTime to pair pictures with sound, and its
 * listener receives the whole object through onPicture. Each header value has two setters, a
 * short-named one that stores the field and a descriptive alias that delegates to it, so either
 * can be used. Header fields start at -1 and keep that value until a setter runs.
 */
package camera.movie;

import android.graphics.Rect;

import java.util.LinkedHashMap;

public class LiveViewFrame {
   /**
    * Set through setNumber or setFrameType and read back by getNumber or getFrameType; it defaults
    * to 0, unlike the -1 header fields.
    */
   private int frameType;
   /**
    * Null until allocateBuffer runs, and writeBytes refuses every write while it is null.
    */
   private byte[] frameBuffer;
   /**
    * Size requested in the last allocateBuffer call, equal to the buffer length; getCount and
    * getCapacity return it.
    */
   private int capacity;
   private int rowBytes = -1;
   private int width = -1;
   private int height = -1;
   private int offsetX = -1;
   private int offsetY = -1;
   private int cropWidth = -1;
   private int cropHeight = -1;
   private int shutterSpeed = -1;
   private int aperture = -1;
   private int iso = -1;
   private int whiteBalance = -1;
   private int focusX = -1;
   private int focusY = -1;
   private int zoom = -1;
   private int flashMode = -1;
   private int exposureComp = -1;
   private int sensorMode = -1;
   private int rotation = -1;
   private int quality = -1;
   private int brightness = -1;
   private int contrast = -1;
   private int saturation = -1;
   private int sharpness = -1;
   /**
    * Camera timestamp from setTime, kept apart from frameTime, which is the value used for sound
    * pairing.
    */
   private long timestamp = -1L;
   private int sequence = -1;
   private int flags = -1;
   private int sessionId = -1;
   private int exposureMode = -1;
   private int rotationAngle = -1;
   private int hue = -1;
   /**
    * Rectangles keyed by index in insertion order, filled by putRect.
    */
   private LinkedHashMap rects = new LinkedHashMap();
   /**
    * Compared by MovieControl against sound chunk timestamps; it stays 0 until setFrameTime is
    * called.
    */
   private long frameTime = 0L;
   /**
    * Bytes written since the last allocateBuffer; always between 0 and capacity.
    */
   private int writtenLength = 0;
   /**
    * Set only through setLive or setValid; false by default.
    */
   private boolean valid = false;

   public LiveViewFrame() {
      this.frameBuffer = null;
      this.capacity = 0;
   }

   /**
    * Each short-named setter stores the one field named by its parameter; for example setGrade
    * stores hue and setProperty stores width.
    */
   public void setGrade(int hue) {
      this.hue = hue;
   }

   public void setNumber(int frameType) {
      this.frameType = frameType;
   }

   public void setLive(boolean valid) {
      this.valid = valid;
   }

   public void setFigure(int sessionId) {
      this.sessionId = sessionId;
   }

   public void setProperty(int width) {
      this.width = width;
   }

   public void setReading(int rotationAngle) {
      this.rotationAngle = rotationAngle;
   }

   public void setElement(int cropWidth) {
      this.cropWidth = cropWidth;
   }

   public void setSetting(int offsetX) {
      this.offsetX = offsetX;
   }

   public void setDetail(int offsetY) {
      this.offsetY = offsetY;
   }

   public void setFrameTime(long frameTime) {
      this.frameTime = frameTime;
   }

   public void setSpecifier(int saturation) {
      this.saturation = saturation;
   }

   public void setLabel(int sharpness) {
      this.sharpness = sharpness;
   }

   public void setModifier(int contrast) {
      this.contrast = contrast;
   }

   public void setQualifier(int brightness) {
      this.brightness = brightness;
   }

   public void setDescriptor(int quality) {
      this.quality = quality;
   }

   // Appends data to the frame buffer; returns -1 when it does not fit
   public int writeBytes(byte[] data, int length) {
      // Example: with capacity 100 and 60 bytes written, a 40-byte write is accepted, returns 0
      // and moves the position to 100, but a 41-byte write is rejected and leaves the buffer and
      // position unchanged. data must hold at least length bytes, or System.arraycopy throws
      // before the position moves.
      if(this.frameBuffer != null && this.frameBuffer.length >= this.writtenLength + length) {
         System.arraycopy(data, 0, this.frameBuffer, this.writtenLength, length);
         this.writtenLength += length;
         return 0;
      } else {
         return -1;
      }
   }

   public int getWrittenLength() {
      return this.writtenLength;
   }

   /**
    * Returns the internal array, not a copy; only the first getWrittenLength bytes hold received
    * data, and the rest stay zero from allocation.
    */
   public byte[] getFrameBuffer() {
      return this.frameBuffer;
   }

   public int getCount() {
      return this.capacity;
   }

   public int getNumber() {
      return this.frameType;
   }

   public long getFrameTime() {
      return this.frameTime;
   }

   public void setSelector(int sensorMode) {
      this.sensorMode = sensorMode;
   }

   public void setAttribute(int rowBytes) {
      this.rowBytes = rowBytes;
   }

   public void setSample(int exposureMode) {
      this.exposureMode = exposureMode;
   }

   public void setFactor(int flashMode) {
      this.flashMode = flashMode;
   }

   public void setUnit(int focusX) {
      this.focusX = focusX;
   }

   public void setMeasure(int iso) {
      this.iso = iso;
   }

   public void setToken(int whiteBalance) {
      this.whiteBalance = whiteBalance;
   }

   public void setVariant(int exposureComp) {
      this.exposureComp = exposureComp;
   }

   /**
    * Removing first moves a replaced entry to the end of the iteration order, because
    * LinkedHashMap keeps a re-put key in its original slot.
    */
   public void putRect(int index, Rect rect) {
      this.rects.remove(Integer.valueOf(index));
      this.rects.put(index, rect);
   }

   public void setMarker(int aperture) {
      this.aperture = aperture;
   }

   public void setEntry(int cropHeight) {
      this.cropHeight = cropHeight;
   }

   public void setItem(int shutterSpeed) {
      this.shutterSpeed = shutterSpeed;
   }

   public void setFeature(int zoom) {
      this.zoom = zoom;
   }

   public void setAspect(int focusY) {
      this.focusY = focusY;
   }

   public void setIndicator(int rotation) {
      this.rotation = rotation;
   }

   /**
    * Replaces any earlier buffer with a new zero-filled array and resets the write position, so
    * earlier bytes are lost; a negative size throws NegativeArraySizeException.
    */
   public void allocateBuffer(int size) {
      this.capacity = size;
      this.writtenLength = 0;
      this.frameBuffer = null;
      this.frameBuffer = new byte[size];
   }

   public void setCode(int sequence) {
      this.sequence = sequence;
   }

   public void setTime(long timestamp) {
      this.timestamp = timestamp;
   }

   public void setParameter(int height) {
      this.height = height;
   }

   public void setSignal(int flags) {
      this.flags = flags;
   }

   // Names the stream receiver uses for the extension-header values; the fields are declared in
   // the order the header carries them (0x0003 row bytes ... 0x006B hue; 0x00C8 data type).
   public void setRowBytes(int value) { setAttribute(value); }
   public void setWidth(int value) { setProperty(value); }
   public void setHeight(int value) { setParameter(value); }
   public void setOffsetX(int value) { setSetting(value); }
   public void setOffsetY(int value) { setDetail(value); }
   public void setCropWidth(int value) { setElement(value); }
   public void setCropHeight(int value) { setEntry(value); }
   public void setShutterSpeed(int value) { setItem(value); }
   public void setAperture(int value) { setMarker(value); }
   public void setIso(int value) { setMeasure(value); }
   public void setWhiteBalance(int value) { setToken(value); }
   public void setFocusX(int value) { setUnit(value); }
   public void setFocusY(int value) { setAspect(value); }
   public void setZoom(int value) { setFeature(value); }
   public void setFlashMode(int value) { setFactor(value); }
   public void setExposureComp(int value) { setVariant(value); }
   public void setSensorMode(int value) { setSelector(value); }
   public void setRotation(int value) { setIndicator(value); }
   public void setQuality(int value) { setDescriptor(value); }
   public void setBrightness(int value) { setQualifier(value); }
   public void setContrast(int value) { setModifier(value); }
   public void setSaturation(int value) { setSpecifier(value); }
   public void setSharpness(int value) { setLabel(value); }
   public void setSequence(int value) { setCode(value); }
   public void setFlags(int value) { setSignal(value); }
   public void setSessionId(int value) { setFigure(value); }
   public void setExposureMode(int value) { setSample(value); }
   public void setRotationAngle(int value) { setReading(value); }
   public void setHue(int value) { setGrade(value); }
   public void setFrameType(int value) { setNumber(value); }
   public void setTimestamp(long value) { setTime(value); }
   public void setValid(boolean value) { setLive(value); }
   public void allocate(int size) { allocateBuffer(size); }
   public int getFrameType() { return getNumber(); }
   public int getCapacity() { return getCount(); }
   public int getWritePos() { return getWrittenLength(); }
}
