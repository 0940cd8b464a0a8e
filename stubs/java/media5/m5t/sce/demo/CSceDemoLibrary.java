// Stand-in for Media5's SCE library entry point (media5.m5t.sce.demo.CSceDemoLibrary, proprietary and native,
// not available): a(Context) initialises the media engine (nothing to do without it); a(Context, boolean) makes
// the video render view, here a plain SurfaceView (transparent: a translucent surface format).
package media5.m5t.sce.demo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

public class CSceDemoLibrary {
    public static void a(Context context) {
    }

    public static SurfaceView a(Context context, boolean transparent) {
        SurfaceView view = new SurfaceView(context);
        if (transparent) {
            view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        return view;
    }
}
