/*
 * One received sound packet: its bytes and the timestamp MovieControl uses to pair sound with
 * pictures.
 */
package camera.movie;

public class AudioChunk {
   private long timestamp = 0L;
   private byte[] data = null;

   public byte[] getData() {
      return this.data;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public void setData(byte[] data) {
      // A null argument is ignored, so earlier data is kept.
      if(data != null) {
         this.data = data;
      }
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }
}
