/*
 * Supplies FlvExtractor instances: createExtractors returns a fresh one-element array on each
 * call, and a delegates to w_2.a with the uri and map.
 */
package media.flv;

import android.net.Uri;

import java.util.Map;

import r1.r_2;
import r1.w_2;
import r1.x_2;

public final class FlvExtractorFactory implements x_2 {
    @Override
    public r_2[] a(Uri uri, Map map) {
        return w_2.a(this, uri, map);
    }

    @Override
    public final r_2[] createExtractors() {
        return FlvExtractor.newExtractors();
    }
}
