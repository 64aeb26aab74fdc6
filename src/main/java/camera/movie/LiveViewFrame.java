package camera.movie;

import android.graphics.Rect;

import java.util.LinkedHashMap;

/**
 * One received live view picture: a byte buffer filled by writeBytes plus numeric metadata. Int
 * fields stay -1 until set. frameTime starts at 0 and is compared against sound timestamps by
 * MovieControl.
 */
public class LiveViewFrame {
   private int number;
   private byte[] frameBuffer;
   private int count;
   private int attribute = -1;
   private int property = -1;
   private int parameter = -1;
   private int setting = -1;
   private int detail = -1;
   private int element = -1;
   private int entry = -1;
   private int item = -1;
   private int marker = -1;
   private int measure = -1;
   private int token = -1;
   private int unit = -1;
   private int aspect = -1;
   private int feature = -1;
   private int factor = -1;
   private int variant = -1;
   private int selector = -1;
   private int indicator = -1;
   private int descriptor = -1;
   private int qualifier = -1;
   private int modifier = -1;
   private int specifier = -1;
   private int label = -1;
   private long time = -1L;
   private int code = -1;
   private int signal = -1;
   private int figure = -1;
   private int sample = -1;
   private int reading = -1;
   private int grade = -1;
   private LinkedHashMap rects = new LinkedHashMap();
   private long frameTime = 0L;
   private int writtenLength = 0;
   private boolean live = false;

   /**
    * Until allocateBuffer is called, writeBytes always returns -1.
    */
   public LiveViewFrame() {
      this.frameBuffer = null;
      this.count = 0;
   }

   public void setGrade(int grade) {
      this.grade = grade;
   }

   public void setNumber(int number) {
      this.number = number;
   }

   public void setLive(boolean live) {
      this.live = live;
   }

   public void setFigure(int figure) {
      this.figure = figure;
   }

   public void setProperty(int property) {
      this.property = property;
   }

   public void setReading(int reading) {
      this.reading = reading;
   }

   public void setElement(int element) {
      this.element = element;
   }

   public void setSetting(int setting) {
      this.setting = setting;
   }

   public void setDetail(int detail) {
      this.detail = detail;
   }

   public void setFrameTime(long frameTime) {
      this.frameTime = frameTime;
   }

   public void setSpecifier(int specifier) {
      this.specifier = specifier;
   }

   public void setLabel(int label) {
      this.label = label;
   }

   public void setModifier(int modifier) {
      this.modifier = modifier;
   }

   public void setQualifier(int qualifier) {
      this.qualifier = qualifier;
   }

   public void setDescriptor(int descriptor) {
      this.descriptor = descriptor;
   }

   // Appends data to the frame buffer; returns -1 when it does not fit
   public int writeBytes(byte[] data, int length) {
      // Returns 0 on success; allocateBuffer must come first and data must hold length bytes. E.g.
      // capacity 100 with 60 written: length 40 fits, while 41 returns -1 and copies nothing.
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

   public byte[] getFrameBuffer() {
      return this.frameBuffer;
   }

   /**
    * Capacity from the last allocateBuffer, not the bytes written; 0 before any allocation.
    */
   public int getCount() {
      return this.count;
   }

   public int getNumber() {
      return this.number;
   }

   public long getFrameTime() {
      return this.frameTime;
   }

   public void setSelector(int selector) {
      this.selector = selector;
   }

   public void setAttribute(int attribute) {
      this.attribute = attribute;
   }

   public void setSample(int sample) {
      this.sample = sample;
   }

   public void setFactor(int factor) {
      this.factor = factor;
   }

   public void setUnit(int unit) {
      this.unit = unit;
   }

   public void setMeasure(int measure) {
      this.measure = measure;
   }

   public void setToken(int token) {
      this.token = token;
   }

   public void setVariant(int variant) {
      this.variant = variant;
   }

   public void putRect(int index, Rect rect) {
      // Removing first moves an existing index to the end of the LinkedHashMap order; put alone
      // would keep its old position.
      this.rects.remove(Integer.valueOf(index));
      this.rects.put(index, rect);
   }

   public void setMarker(int marker) {
      this.marker = marker;
   }

   public void setEntry(int entry) {
      this.entry = entry;
   }

   public void setItem(int item) {
      this.item = item;
   }

   public void setFeature(int feature) {
      this.feature = feature;
   }

   public void setAspect(int aspect) {
      this.aspect = aspect;
   }

   public void setIndicator(int indicator) {
      this.indicator = indicator;
   }

   /**
    * Replaces any earlier buffer and restarts writing at offset 0, so earlier bytes are lost.
    */
   public void allocateBuffer(int size) {
      this.count = size;
      this.writtenLength = 0;
      this.frameBuffer = null;
      this.frameBuffer = new byte[size];
   }

   public void setCode(int code) {
      this.code = code;
   }

   public void setTime(long time) {
      this.time = time;
   }

   public void setParameter(int parameter) {
      this.parameter = parameter;
   }

   public void setSignal(int signal) {
      this.signal = signal;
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
