package aztec;

import G1.e_2;

import java.util.List;
import java.util.Map;

import z1.c_2;
import z1.f_2;
import z1.j_2;
import z1.l_2;
import z1.n_2;
import z1.o_2;
import z1.p_2;
import z1.q_2;

public final class AztecReader implements l_2 {

  @Override
  public n_2 a(c_2 image) {
    return b(image, null);
  }

  @Override
  public n_2 b(c_2 image, Map hints) {
    try {
      // The same binImg serves both decoding attempts below.
      C1.a_2 binImg = new C1.a_2(image.a());
      e_2 decodedData = null;
      p_2[] points = null;
      j_2 notFoundError = null;
      f_2 formatError = null;

      try {
        // Lets the compiler accept the catch clauses below
        if (false) {
          throw (j_2) null;
        }
        if (false) {
          throw (f_2) null;
        }
        AztecLayout aztecLayout = binImg.a(false);
        points = aztecLayout.b();
        B1.a_2 decoder = new B1.a_2();
        decodedData = decoder.c(aztecLayout);
      } catch (j_2 e) {
        notFoundError = e;
      } catch (f_2 e) {
        formatError = e;
      }

      // A second attempt, passing true instead of false, runs only if the first gave no data; its
      // points replace any from the first.
      if (decodedData == null) {
        try {
          if (false) {
            throw (j_2) null;
          }
          if (false) {
            throw (f_2) null;
          }
          AztecLayout aztecLayout = binImg.a(true);
          points = aztecLayout.b();
          B1.a_2 decoder = new B1.a_2();
          decodedData = decoder.c(aztecLayout);
        } catch (j_2 | f_2 e) {
          // Report the failure of the first attempt if there was one
          if (notFoundError != null) {
            throw notFoundError;
          }
          if (formatError != null) {
            throw formatError;
          }
          // The second attempt's own error surfaces only when the first failed with neither type.
          throw e;
        }
      }

      if (hints != null) {
        q_2 hp = (q_2) hints.get(z1.e_2.NEED_RESULT_POINT_CALLBACK);
        if (hp != null) {
          for (int i = 0, length = points.length; i < length; i++) {
            p_2 point = points[i];
            hp.a(point);
          }
        }
      }

      // The result carries the points of whichever attempt succeeded and is stamped with the
      // current time.
      n_2 result = new n_2(decodedData.h(), decodedData.e(), decodedData.c(), points, z1.a_2.AZTEC, System.currentTimeMillis());

      List<byte[]> byteSegments = decodedData.a();
      if (byteSegments != null) {
        result.h(o_2.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decodedData.b();
      if (ecLevel != null) {
        result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      return result;
    } catch (Throwable error) {
      // Any throwable, checked or not, propagates unchanged; rethrow never returns normally.
      throw rethrow(error);
    }
  }

  @Override
  public void c() {
    // do nothing
  }

  // Rethrows checked exceptions that the interface method does not declare
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original object is thrown as it is.
    throw (T) thrown;
  }

}
