package org.welleren;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes WSQ fingerprint images; the decoding is handed on to jnbis.
 */
public class WSQDecoder {

    public WSQDecoder() {
    }

    public static Bitmap a(InputStream inputStream) throws IOException {
        org.jnbis.Bitmap decoded = new org.jnbis.WsqDecoder().decode(inputStream);
        return new Bitmap(decoded.getPixels(), decoded.getDepth(), 8, decoded.getWidth(), decoded.getHeight(),
                decoded.getLength());
    }
}
