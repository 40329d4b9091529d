/*
 * Implements l_2 by forwarding: a(Uri, Map) passes itself, the uri and the map to c0_2.a, and
 * createExtractors returns a_2.e().
 */
package media.extractors;

import android.net.Uri;

import com.applovin.exoplayer2.e.c0_2;
import com.applovin.exoplayer2.e.h_2;
import com.applovin.exoplayer2.e.l_2;

import java.util.Map;

public final class MediaExtractorsFactory implements l_2 {
    @Override
    public h_2[] a(Uri uri, Map map) {
        return c0_2.a(this, uri, map);
    }

    @Override
    public final h_2[] createExtractors() {
        return com.applovin.exoplayer2.e.a.a_2.e();
    }
}
